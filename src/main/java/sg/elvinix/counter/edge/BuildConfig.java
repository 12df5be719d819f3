package sg.elvinix.counter.edge;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "sg.elvinix.counter.edge";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.1.1";
  public static final int VERSION_CODE = 2;
}
