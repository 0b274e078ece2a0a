/*
 * Holds the text style and the text split into lines, and hands both to the visitor when drawn.
 * Only setText calls notifyChanged; the other setters just store their values.
 */
package app.diagram.view;

import app.draw.Color2;
import app.draw.Font;
import app.text.TextAlignment;
import app.text.TextDirection;
import app.board.item.TextItem;

/**
 * draws layout text
 * 
 */
public final class TextElement extends DirectionBase {

	private static final String[] defaultLines={""};
	// alignment
	private TextAlignment horizontalAlign=TextAlignment.CENTER;
	private TextAlignment verticalAlign=TextAlignment.CENTER;
	private TextDirection textDirection=TextDirection.HORIZONTAL;
	private Font font=TextItem.defaultFont;
	private Color2 textColor=TextItem.defaultColor;
	private String text="";
	private String[] lines=defaultLines;
	
	public void setAlignment(final TextAlignment x, final TextAlignment y) {
		horizontalAlign=x;
		verticalAlign=y;
	}
	
	public void setTextColor(final Color2 color) {
		textColor=color;
	}

	public void setFont(final Font font) {
		this.font=font;
	}
	
	public void setText(final String text) {
		// Setting the same text again is a no-op, so no repaint is requested.
		if(!this.text.equals(text)) {
			this.text=text;
			// Empty text maps to a single empty line; \r\n is tried first so Windows endings split
			// once, and String.split drops trailing empty lines, for example "a\r\nb\n" gives
			// ["a", "b"].
			lines=text.length()==0?defaultLines:this.text.split("\r\n|\r|\n");// windows/mac/linux line ends
			notifyChanged();
		}
	}
	
	public void setTextDirection(final TextDirection dir){
		textDirection=dir;
	}
	
	@Override
	public DrawOrder getType(){
		return DrawOrder.TEXT;
	}

	@Override
	public void draw(final ControlVisitor visitor) {
		visitor.setTextStyle(textColor, font);
		visitor.drawText(getBounds(), textDirection, horizontalAlign, verticalAlign, lines);
	}
}
