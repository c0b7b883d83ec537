package in.mellavo;

public class GamePlugin  extends k.a.c.a {
}
