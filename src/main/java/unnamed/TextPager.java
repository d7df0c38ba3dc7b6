package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextPager {
	private final Font font;
	private final String text;
	private final int offset;
	private final char[] chars;

	public int lineIndex;

	// how many characters have been read from the text
	// invariant: pos corresponds to the index of the next character to
	// read from the text
	private int pos;

	private Vector lines;

	private int savedWidth;
	private int savedLineIndex;

	private boolean atEnd;

	{
		lines = null;
		lineIndex = 0;
		savedWidth = 0;
		savedLineIndex = 0;
		atEnd = false;
	}

	public TextPager(String text, Font font) {
		this.text = text;
		this.chars = null;
		this.offset = 0;
		this.font = font;
		this.reset();
	}

	public TextPager(char[] chars, int offset, Font font) {
		this.text = null;
		this.chars = chars;
		this.offset = offset;
		this.font = font;
		this.reset();
	}

	public final void mark() {
		savedLineIndex = lineIndex;
	}

	public final int lineCount() {
		if (lines != null) {
			return lines.size();
		}
		return 0;
	}

	public final void reset() {
		pos = 0;
		atEnd = false;
		// Restores the mark set by mark() only once, because the mark is cleared straight after.
		lineIndex = savedLineIndex;
		savedLineIndex = 0;
	}

	private synchronized boolean hasMoreChars() {
		if (atEnd || pos >= textLength()) {
			return false;
		} else {
			return true;
		}
	}

	public final synchronized boolean hasMoreLines() {
		if (lines == null || lineIndex >= lines.size()) {
			return false;
		} else {
			return true;
		}
	}

	public final synchronized boolean hasPreviousLine() {
		if (lines == null || lineIndex <= 0) {
			return false;
		} else {
			return true;
		}
	}

	private int textLength() {
		if (text != null) {
			return text.length();
		} else {
			return chars.length - offset;
		}
	}

	private char charAt(int index) {
		if (text != null) {
			return text.charAt(index);
		} else {
			return chars[offset + index];
		}
	}

	public final synchronized void wrap(int width) {
		// The first line may use savedWidth when it is nonzero, and later lines use width.
		boolean first = true;
	
		// pos is not rewound here, so call reset() before wrapping the same text again. Otherwise
		// only the final empty line is produced.
		lines = new Vector();

		if (width <= font.charWidth('W')) {
			throw new IllegalArgumentException("Too small width for wrapper");
		}

		while (true) {
			if (first) {
				if (hasMoreChars() && (savedWidth != 0)) {
					lines.addElement(wrapLine(savedWidth, false));
				} else first = false;
			} else {
				if (hasMoreChars()) {
					lines.addElement(wrapLine(width, false));
				} else {
					// The list always ends with an empty line, and lineCount() includes it.
					lines.addElement("");
					break;
				}
			}

			first = false;
		}
	}

	public final synchronized void advanceLine() {
		lineIndex += 1;
	}

	public final synchronized void retreatLine() {
		lineIndex -= 1;
	}

	public final synchronized String previousLine() {
		// Check hasPreviousLine() first. Vector.elementAt throws on an index out of range.
		return (String)(lines.elementAt(--lineIndex));
	}

	public final synchronized String nextLine() {
		return readLine(true);
	}

	/*
	* if joinLines is set to false, return a whole line, including newline
	* if joinLines is set to true, replace newline with spaces
	*/
	public final synchronized String readLine(boolean joinLines) {
		// Check hasMoreLines() first. Vector.elementAt throws on an index out of range.
		if (joinLines) {
			return ((String)(lines.elementAt(lineIndex++))).replace('\n', ' ');
		} else {
			return (String)(lines.elementAt(lineIndex++));
		}
	}

	/* 
	** wrap line is the key to this class. It searches through
	** text reading individual chars and spaces setting pos
	** to the next position within in the text from which to resume
	** when build the array of lines.
	** It returns a single line of text wrapped at maxWidth
	*/
	private synchronized String wrapLine(int maxWidth, boolean trim) {
		StringBuffer tempLine = new StringBuffer();
		StringBuffer tempWord = new StringBuffer();

		char c;

		// Starting at pos - 1 and pre-incrementing means the scan resumes exactly at pos, the
		// index left by the previous call.
		for (pos -= 1; ++pos < textLength();) {
			c = charAt(pos);

			if (c == 0) {
				// end of text
				atEnd = true;
				return tempLine.append(tempWord).toString();
			} else if ((pos < (textLength() - 1))
				&& (c == '\r')
				&& (charAt(pos + 1) == '\n')
			) {
				// carriage return followed by line feed
				pos += 2;
				if (trim) {
					return tempLine.append(tempWord).toString();
				} else {
					return tempLine.append(tempWord).append('\n')
						.toString();
				}
			} else if (c == '\r' || c == '\n' || c == '\f') {
				// single line break character
				pos += 1;
				if (trim) {
					return tempLine.append(tempWord).toString();
				} else {
					return tempLine.append(tempWord).append('\n')
						.toString();
				}
			} else if (c == '\t' || c == ' ') {
				// The whitespace stays on the end of the line and counts toward its width.
				// Flushing the word here makes a break possible after it.
				tempWord.append(c);

				tempLine.append(tempWord);
				tempWord = new StringBuffer();
			} else {
				tempWord.append(c);

				if (((font.stringWidth(tempLine.toString())
					+ font.stringWidth(tempWord.toString()))
					> maxWidth)) {

					// if have tempLine, return it so the next
					// characters start on a new line
					// otherwise, have a very long word,
					// delete the last char and return the word

					if (tempLine.length() > 0) {
						// wind back to the start of the current word
						pos = pos - tempWord.length() + 1;
						return tempLine.toString();
					} else {
						// pos still points at the removed character, so the next call reads it
						// again as the first character of the next line.
						tempWord.deleteCharAt(tempWord.length() - 1);
						return tempWord.toString();
					}
				}

				if (c >= 0x1100) {
					// wide (CJK) character: allow a break after it
					tempLine.append(tempWord);
					tempWord = new StringBuffer();
				}
			}

			// insert a space and a break opportunity before '<' or '>'
			// when it directly follows a visible character
			if (pos < textLength() - 1) {
				if ((charAt(pos + 1) == '<') && (c > ' ')
					&& ('<' != c)) {
					tempWord.append(' ');
					tempLine.append(tempWord);
					tempWord = new StringBuffer();
				} else if ((charAt(pos + 1) == '>')
					&& (c > ' ') && ('>' != c)) {
					tempWord.append(' ');
					tempLine.append(tempWord);
					tempWord = new StringBuffer();
				}
			}
		}

		// this can also happen above. It's a very long word
		// or very small line to fit the word.
		if ((font.stringWidth(tempLine.toString())
			+ font.stringWidth(tempWord.toString()))
			> maxWidth) {
			if (tempLine.length() > 0) {
				pos = pos - tempWord.length() + 1;
				return tempLine.toString();
			} else {
				pos -= 1;
				tempWord.deleteCharAt(tempWord.length() - 1);
				return tempWord.toString();
			}
		}

		return tempLine.append(tempWord).toString();
	}
}
