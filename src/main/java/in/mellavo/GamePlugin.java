/*
 * Application subclass that adds nothing to the Flutter application it extends.
 */
package in.mellavo;

import io.flutter.app.FlutterApplication;

public class GamePlugin extends FlutterApplication {
}
