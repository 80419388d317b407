/** Who made the game; the splash shows it. */
public final class Branding {

	public static String vendor = "";
}
