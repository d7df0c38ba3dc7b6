package unnamed;

import javax.microedition.lcdui.Font;

/**
 * This Class Fonts is responsible for
 * abstracting how fonts are loaded
 *
 */
public final class Fonts {

	static {
		// The returned fonts are discarded. These calls run at class initialization, before the
		// public fields below are assigned.
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL);
	}

	/**
	 * A proportional face font, which is used as the default for many interface elements.
	 */
	public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * A proportional face font with underline
	 */
	public static final Font underlinedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);

	public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font italicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);

	static {
		// Static initializers run in text order, so this call comes after all four public fonts
		// exist.
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

} //end class
