package in.mellavo;

public class GamePlugin  extends io.flutter.app.FlutterApplication {
}
