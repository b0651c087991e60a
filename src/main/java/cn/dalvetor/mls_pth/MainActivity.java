/*
 * Declares the app's entry activity; all behavior comes from FlutterActivity.
 */
package cn.dalvetor.mls_pth;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {}
