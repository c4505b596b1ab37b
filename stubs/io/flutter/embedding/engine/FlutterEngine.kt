// Stand-in for Flutter's engine (a host that can't be had here): it runs no Dart and only carries
// the channels' messages (see io.flutter.plugin.common).
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
