package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil {

	public static boolean mirrored =  false;
	private static final int[] timeFields = new int[]{
		Calendar.HOUR_OF_DAY,
		Calendar.MINUTE,
		Calendar.SECOND,
		Calendar.MILLISECOND
	};
	private static final TimeZone timeZone = TimeZone.getDefault();

	private static Calendar startOfToday(){
		Calendar calendar = Calendar.getInstance(timeZone);
		for(int i=0; i<timeFields.length; ++i){
			int timeField = timeFields[i];
			calendar.set(timeField, 0);
		}
		return calendar;
	}

	private static Calendar startOfWeek(){
		Calendar calendar = Calendar.getInstance(timeZone);
		while(calendar.get(Calendar.DAY_OF_WEEK) != 2){ //Monday, the day constants are 1 indexed starting at Sunday
			// Steps back 12 hours (43200000 ms) at a time until the day is Monday. From Sunday
			// that takes at most 12 steps, and on a Monday no step is taken.
			calendar.setTime(new Date(calendar.getTime().getTime() - 43200000L));
		}
		// Clearing the time fields after the loop moves the result to Monday midnight, so the week
		// starts there.
		for(int i=0; i<timeFields.length; ++i){
			int timeField = timeFields[i];
			calendar.set(timeField, 0);
		}
		return calendar;
	}

	/**
	 * Draws scroll bar of given size. Drawn on the right most edge of the clip, or the left most edge when mirrored.
	 *
	 * @param gc
	 * @param totalHeight the total height of the content
	 * @param visibleHeight the visible height of the content
	 * @param offset the current scroll offset
	 * @param y y to draw scroll bar at
	 * @param drawHeight the height of the scroll bar to show
	 */
	public static void drawVerticalScrollBar(Graphics gc, int totalHeight, int visibleHeight,
			int offset, int y, int drawHeight)
	{
		int height = drawHeight;
		int scrollBarY = 0;
		if(totalHeight > visibleHeight){
			// Thumb size and position scale with the visible share. For example, drawHeight 100,
			// visible 50, total 200 and offset 40 give height 25 at scrollBarY 20.
			height = (drawHeight * visibleHeight) / totalHeight;
			scrollBarY = (drawHeight * offset) / totalHeight;
		}
		// When content is scrolled past its end, the thumb is lengthened by 20 pixels and lifted
		// by 20, replacing the values computed above.
		if(totalHeight > visibleHeight && offset + visibleHeight > totalHeight){
			height = (drawHeight * visibleHeight) / totalHeight + 20;
			scrollBarY = (drawHeight * offset) / totalHeight - 20;
		}

		int minHeight = 7;
		// The 7 pixel minimum keeps the thumb visible for very long content.
		if(height < minHeight){
			height = minHeight;
		}

		gc.setColor(0x9999FF);
		// The edge comes from the clip, so callers pick the drawing edge through their clip
		// rectangle.
		int width = gc.getClipWidth();
		gc.drawLine(
				mirrored ?  0 : width - 1 - 1,
				y,
				mirrored ?  0 : width - 1 - 1,
				y + drawHeight
		);

		gc.setColor(0x1177AA);
		int scrollWidth = 3;
		int arc = 3;
		gc.fillRoundRect(
				mirrored ?  0 : (width - scrollWidth),
				y + scrollBarY,
				scrollWidth,
				height,
				arc,
				arc
		);
	}

	/**
	 * Draws vertical scroll bar of given size at x
	 *
	 * @param gc
	 * @param totalHeight the total height of the content
	 * @param visibleHeight the visible height of the content
	 * @param offset the current scroll offset
	 * @param y y to draw scroll bar at
	 * @param heightToDraw the height of the scroll bar to show
	 * @param x x to draw scroll bar at
	 */
	public static void drawVerticalScrollBarAt(Graphics gc, int totalHeight, int visibleHeight,
			int offset, int y, int heightToDraw, int x)
	{
		int height = heightToDraw;
		int scrollBarY = 0;
		if(totalHeight > visibleHeight){
			height = (heightToDraw * visibleHeight) / totalHeight;
			scrollBarY = (heightToDraw * offset) / totalHeight;
		}
		int minHeight = 7;
		if(height < minHeight){
			height = minHeight;
		}

		gc.setColor(0x9999FF);
		gc.drawLine(
				(mirrored ?  x+1 : x- 1) - 1,
				y,
				(mirrored ?  x+1 : x- 1) - 1,
				y + heightToDraw
		);

		gc.setColor(0x1177AA);
		int scrollWidth = 3;
		int arc = 3;
		gc.fillRoundRect(
				mirrored ?  x : (x - scrollWidth),
				y + scrollBarY,
				scrollWidth,
				height,
				arc,
				arc
		);
	}


	/**
	 * Draws horizontal scroll bar between xStart and xEnd, ending just above y
	 *
	 * @param gc
	 * @param totalWidth the total width of the content
	 * @param visibleWidth the visible width of the content
	 * @param offset the current scroll offset
	 * @param xStart x to start the scroll bar at
	 * @param xEnd x to end the scroll bar at
	 * @param y the bottom of the scroll bar
	 */
	public static void drawHorizontalScrollBar(Graphics gc, int totalWidth, int visibleWidth,
			int offset, int xStart, int xEnd, int y)
	{
		int width = xEnd - xStart;
		int scrollBarX = 0;
		if(totalWidth > visibleWidth){
			width = ((xEnd - xStart) * visibleWidth) / totalWidth;
			scrollBarX = ((xEnd - xStart) * offset) / totalWidth;
		}

		gc.setColor(0x9999FF);
		gc.drawLine(
				xStart,
				y - 1,
				xEnd,
				y - 1
		);

		gc.setColor(0x1177AA);
		int height = 3;
		int arc = 3;
		gc.fillRoundRect(
				xStart + scrollBarX,
				y - height,
				width,
				height,
				arc,
				arc
		);
	}

	/**
	 * Ensures that the text will not be drawn wider than maxWidth pixels. If it will be wider at
	 * maxWidth a '...' will be added. To ensure that a biggest possible portion of the string will
	 * be rendered.
	 */
	public static String ellipsize(String string, int maxWidth, Font font){
		String ellipse = "...";
		String trimmed = string.trim();
		// The width test is strict, so text exactly maxWidth wide is still shortened. A maxWidth
		// of zero or less turns shortening off.
		if(font.stringWidth(trimmed) < maxWidth || maxWidth <= 0){
			return trimmed;
		}else{
			// The first guess is maxWidth/2 characters, and each failed attempt drops one more
			// character.
			int index = maxWidth/2;
			// Clamping to length - 2 makes the ellipsis replace at least two characters. Strings
			// shorter than three characters skip the loop entirely.
			if(index > trimmed.length() - 2){
				index = trimmed.length() - 2;
			}
			while(index > 0){
				String attempt = trimmed.substring(0, index) + ellipse;
				if(font.stringWidth(attempt) < maxWidth){
					return attempt;
				}
				--index;
			}

			// Only reached for nonempty text, because empty text has zero width and returns above
			// whenever maxWidth is positive. This result may still be wider than maxWidth.
			return new StringBuffer()
			    .append(trimmed.charAt(0))
			    .append("..")
			    .toString()
			;
		}
	}

	/**
     * Give a date return a formatted string
     * If the date happened before the start of this week (Monday) just show the date.
     * If it happened this week, show the day of the week and time.
     * If it happened today just show the time.
     */
    public static String formatDate(Date date){
    	DateFormatter formatter = DateFormatter.getInstance();
    	Calendar dt = Calendar.getInstance(timeZone);
        dt.setTime(date);

        //if today show time.
        if(dt.after(startOfToday())){
            return formatter.formatTime(date);
        }

        //if within this week show day of week and time.
        Calendar startWeek = startOfWeek();
        if(dt.after(startWeek)){
            return new StringBuffer()
                .append(DateFormatter.getDayNames()[dt.get(Calendar.DAY_OF_WEEK)])
                .append(" ")
                .append(formatter.formatTime(date))
                .toString()
            ;
        }

        return formatter.formatDate(date);
    }

    /**
	 *  Gives the mirrored x value of this x given width of the container
	 */
	public static int mirrorPosition(int x, int parentWidth){
		return mirrored ?  parentWidth - x : x;
	}

	/**
	 * @param anchor if this is in mirror mode we possible switch the right and left anchors. Switching the anchor makes it simpler to mirror the x coordinates.
	 * @return the value of the anchor that should be set when mirrored.
	 */
	public static int flipAnchor(int anchor){
		if(mirrored ){
			// LEFT is checked first, so only one horizontal bit is swapped. HCENTER and the
			// vertical bits pass through unchanged.
			if      ((anchor & Graphics.LEFT) == Graphics.LEFT){
				anchor ^= Graphics.LEFT;
				anchor |=  Graphics.RIGHT;
			}
			else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT){
				anchor ^= Graphics.RIGHT;
				anchor |=  Graphics.LEFT;
			}
		}
		return anchor;
	}

	/**
	 * Utility that figures out which way to flip the coordinate of something and then adjusts adding the end
	 * @param start the start of the coordinate
	 * @param end should be added from the start or from then end depending on if things are flipped.
	 */
	public static int mirrorEnd(int start, int end, int parentWidth){
		// Example: start 10, end 30 and parentWidth 200 give 160 when mirrored and 10 otherwise.
		return mirrored ?  mirrorPosition(start, parentWidth) - end : start;
	}

	/**
	 * Draws the image over a filled rectangle of the color selected by colorEnum.
	 * @param image an image that should have transparency.
	 * @return a new image with the colored rectangle behind the given image.
	 */
	public static Image tintImage(Image image, int colorEnum){
		int color = 0;
		switch(colorEnum){
			case 0:
				color = 0xff4444;
				break;
			case 1:
				color = 0x44ff44;
				break;
			case 2:
				color = 0x6666ff;
				break;
			default:
				color = 0xaa9911;
				break;
		}
		Image coloredImage = Image.createImage(image.getWidth(), image.getHeight());
		Graphics graphics = coloredImage.getGraphics();
		graphics.setColor(color);
		// The tint covers a fixed area (x 1 to 14, y 2 to 11) whatever the image size. It shows
		// only through transparent pixels of the image drawn on top.
		graphics.fillRect(1, 2, 14, 10);
		graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		return coloredImage;
	}

	public static Image getStatusIcon(byte status, byte connectionStatus){
		String name = "error.png";
		if(
			connectionStatus == 1 ||
			connectionStatus == 0
		){
			// Any status not listed keeps error.png.
			switch(status){
				case 0:
				case 1:
				case 2:
				case 3:
					name = "inSync.png";
					break;
				case 7:
					name = "receiving.png";
					break;
			}
		}
		else{
			switch(status){
				case 0:
				case 1:
				case 2:
				case 3:
				case 5:
					name = "notPushing.png";
					break;
			}
		}
		return ImageLoader.loadImage(name);
	}

	/**
	 * @return the title image for the given name, or null if it could not be loaded.
	 */
	public static Image loadTitleImage(String streetId){
		Image loaded = null;
		try{
			// The leading slash resolves the name from the root of the application resources. Only
			// IOException becomes null; other failures propagate.
			loaded = Image.createImage('/' + streetId + "_title.png");
		}
		catch(IOException ignore){}
		return loaded;
	}

	/**
	 * Some confirmation prompts have a message refering to the application to leave or exit.
	 * If a name of the application is provided this will make that message. If no name is
	 * provided the message will remove it.
	 *
	 * @param applicationName The name of the application goes in whereever we refer to some app to leave or exit.
	 */
	public static String buildExitMessage(String applicationName){
		if(applicationName == null){
			return Localizer.getString("exitConfirmation");
		}
		else{
			Hashtable args = new Hashtable();
			args.put("{0}", applicationName);
			return new StringBuffer()
			    .append(Localizer.getFormatted("findAppTutorial", args))
			    .append("\n\n")
			    .append(Localizer.getString("exitConfirmation"))
			    .toString()
			;
		}
	}

}
