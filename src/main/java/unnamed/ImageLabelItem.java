package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A wrapped label item with an optional leading and an optional trailing image.
 * 
 */
final public class ImageLabelItem extends Widget {

	// secondary label, drawn in front of the inherited primary label
	public String label2;
	
	public Image icon;
	public Image trailingIcon;

	private TextPager textLayout;

	/**
	 * create an ImageLabelItem with default font
	 * @param l - 1st label
	 * @param l2 - 2nd label
	 * @param image - optional image
	 */
	public ImageLabelItem(int targetWidth,String l, String l2, Image image) {
		this(targetWidth,l, l2, image, Fonts.plainFont);
	}
	
	/**
	 * create an ImageLabelItem with custom font
	 * @param l - 1st label
	 * @param l2 - 2nd label
	 * @param image - optional image
	 * @param font - label font
	 */
	public ImageLabelItem(int targetWidth, String l, String l2, Image image, Font labelFont) {
		super( targetWidth );
		label = l2;
		label2 = l;
		hasListener = false;
		icon = image;
		font = labelFont;
	
		int firstLineBorder = width - defaultSpacing;
		int firstLineBorder2 = icon != null ? icon.getWidth() : 0; 
		
		// Both labels are joined with no separator; a null label2 adds nothing.
		String mainText = (label2 != null ? label2 : "") + label;
		textLayout = new TextPager( mainText , this.font );
		// The wrap width subtracts only the leading icon's width.
		textLayout.wrap( firstLineBorder - firstLineBorder2 );
		
		int lineHeight = font.getHeight();
		int lineCount = textLayout.lineCount();
		if( lineCount < 1 ) {
			lineCount = 1;
		}
		
		// Height keeps at least one line of room; a single line gives just defaultSpacing.
		// Example: 3 lines, lineHeight 16, defaultSpacing 8 gives 2*16+8 = 40.
		this.height = (lineCount - 1 ) * lineHeight + defaultSpacing;
	}
	
	/**
	 * change the trailing image and re-layout the canvas
	 * @param trailingIcon
	 */
	public void setTrailingImage( Image trailingIcon ) {
		this.trailingIcon = trailingIcon;
		
		String mainText = (label2 != null ? label2 : "") + label;
		textLayout = new TextPager( mainText , font );
		// The wrap width subtracts the leading and trailing icons' widths.
		textLayout.wrap( width - defaultSpacing - (icon != null ? icon.getWidth() : 0) - (this.trailingIcon != null ? this.trailingIcon.getWidth() : 0) );
	
		int lineHeight = Fonts.plainFont.getHeight();
		
		int lineCount = textLayout.lineCount();
		if( lineCount < 1 ) {
			lineCount = 1;
		}
		
		this.height = (lineCount - 1 ) * lineHeight + defaultSpacing;
	}

	public final void paintAt( Graphics g, int x, int y, int targetWidth ) {
		
		int firstLineLeft = x + defaultPadding + 2;
		
		if ( icon != null) {
			firstLineLeft = x + (defaultPadding * 2) + icon.getWidth() + 2;
			// Painting can grow height to the icon height plus spacing, so height read before the
			// first paint may be smaller.
			height = (height > icon.getHeight()) ? (height) : (icon.getHeight() + defaultSpacing);
		}
		
		
		g.setFont( this.font );
		g.setColor( 0xEEFEFE );
		g.fillRect( x, y, width, height );
		
		g.setColor( 0x000000 );
		
  	    if ( icon != null) {
        	g.drawImage( icon, UiUtil.mirrorPosition(x + defaultPadding - 1 +2, this.width), y + defaultPadding, UiUtil.flipAnchor(Graphics.LEFT | Graphics.TOP) );
	    }
  	    
  	    if ( trailingIcon != null ) {
	    	g.drawImage(trailingIcon,
	                     UiUtil.mirrorPosition(x + this.width - defaultPadding * 2, this.width),
	                     y + defaultPadding,
	                     UiUtil.flipAnchor(Graphics.RIGHT | Graphics.TOP));
	    }
        
	    
		// Each paint restarts from the first wrapped line.
		textLayout.reset();
		int l = 0;
		while( textLayout.hasMoreLines() ) {
			
			g.drawString( textLayout.nextLine(), UiUtil.mirrorPosition(firstLineLeft, this.width), y + defaultPadding + l * this.font.getHeight(), UiUtil.flipAnchor(Graphics.LEFT | Graphics.TOP));
			l++;
		}
		
	}

	/**
	 * paint the label's border
	 */
	public final void paint( Graphics g, int y ) {
		// The caller's colour is restored after the border is drawn.
		final int restore = g.getColor();
		
		g.setColor( 0x006699 );
		// draw Border
		g.drawRect( defaultPadding, 
				    y + defaultPadding - 2,
				    width - 2 * defaultPadding + 1, 
				    height - defaultPadding + 2);
		
		g.drawRoundRect( defaultPadding - 1, 
			    y + defaultPadding - 3,
			    width - 2 * defaultPadding + 3, 
			    height - defaultPadding + 4,
			    defaultSpacing, defaultSpacing);
		
		g.setColor( restore );

	}

	
	/**
	 * notifies the listener on key code 8
	 */
	public final boolean handleKey(int code) {
		// Key 8 is consumed only when a listener is set; otherwise false lets the caller handle
		// it.
		if( code == 8 ) {
			if( listener != null ) {
				listener.onEvent(this, code);
				return true;
			}
		}
		return false;
	}
}
