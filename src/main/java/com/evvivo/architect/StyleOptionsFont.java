package com.evvivo.architect;

/**
 * Font style and colors used for text rendering
 */
class StyleOptionsFont {
	/**
	 * Colors are stored as ARGB, the layout Android's Paint expects.
	 */
	private final int backgroundColor;
	private final int fontColor;
	private final int fontStyle;

	public StyleOptionsFont(final int fontStyle, final int fontColor, final int backgroundColor) {
		// The input arrives as RGBA. Rotating right by 8 bits moves alpha to the top byte, so
		// 0x11223344 becomes 0x44112233.
		this.fontStyle = fontStyle; // 0 regular, 1 bold, 2 italic
		// RGBA to ARGB
		this.fontColor = (fontColor>>>8) | (fontColor<<24);
		this.backgroundColor = (backgroundColor>>>8) | (backgroundColor<<24);
	}

	/** Returns the backgroundColor. */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	/** Returns the fontColor. */
	public int getFontColor() {
		return fontColor;
	}

	/** Returns the fontStyle. */
	public int getFontStyle() {
		return fontStyle;
	}
}
