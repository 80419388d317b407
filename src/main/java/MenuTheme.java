/** The colour of the text of menus, dialogs and labels (OptionMenu); each game sets its own. */
public final class MenuTheme {

	public static int[] menuColor = { 255, 160, 30 };
}
