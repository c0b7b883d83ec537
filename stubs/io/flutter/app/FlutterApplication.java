/*
 * Stand-in for the Flutter engine's io.flutter.app.FlutterApplication: a plain Android Application.
 * The Flutter engine is not part of this repository (see README.md, "Stand-ins").
 */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
