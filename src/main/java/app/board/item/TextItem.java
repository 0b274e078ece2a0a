/*
 * A grid item that shows text with its own font, colour, alignment and orientation, all changeable
 * through setters. writeExtras writes them as style elements followed by a text element, and
 * isSameAs compares every one of them.
 */
package app.board.item;

import app.draw.Color2;
import app.draw.Font;
import app.layout.xml.StyleXml;
import app.text.TextAlignment;
import app.text.TextDirection;
import app.xml.XmlUtil;
import app.xml.XmlWriter;

public final class TextItem extends GridItem {

	public static final Color2 defaultColor = Color2.BLACK;
	public static final Font defaultFont = Font.create("Arial", 12);

	/**
	 * Each field is volatile and read on its own, and setAlignments writes its two fields one
	 * after the other.
	 */
	private volatile Font font = defaultFont;
	private volatile Color2 color = defaultColor;
	private volatile TextAlignment horizontalAlignment = TextAlignment.CENTER;
	private volatile TextAlignment verticalAlignment = TextAlignment.CENTER;
	private volatile TextDirection orientation = TextDirection.HORIZONTAL;
	private volatile String text = "";

	public TextItem(int column, int row, int gridWidth, int gridHeight) {
		super(column, row, gridWidth, gridHeight);
	}

	@Override
	protected boolean writeExtras(XmlWriter writer) {
		StyleXml.writeColor(writer, color);
		StyleXml.writeFont(writer, font);
		// Alignment is written only when one of the two is not centred, so the default
		// centre-centre leaves it out.
		if (!horizontalAlignment.isCenter() || !verticalAlignment.isCenter())
			StyleXml.writeAlign(writer, horizontalAlignment, verticalAlignment);
	
		final var direction = getOrientation();
		writer.startTag("text");
		// The direction attribute appears only for non-horizontal text; the default HORIZONTAL
		// gives a bare text tag.
		if (!direction.isHorizontal()) {
			writer.attribute("direction", XmlUtil.enumToLowerName(direction));
		}
		writer.closeStartTag();
		writer.text(text);
		writer.endTag("text");

		// Always true, since colour, font and text are written every time.
		return true;
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		final var other = (TextItem) item;
		return super.isSameAs(item) &&
			font.matches(other.font) &&
			color.matches(other.color) &&
			horizontalAlignment == other.horizontalAlignment &&
			verticalAlignment == other.verticalAlignment &&
			orientation == other.orientation &&
			text.equals(other.text);
	}

	@Override
	public String typeName() {
		return "text-item";
	}

	public Color2 getColor() {
		return color;
	}

	public Font getFont() {
		return font;
	}

	public TextAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public String getText() {
		return text;
	}

	public TextDirection getOrientation() {
		return orientation;
	}

	public TextAlignment getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setAlignments(TextAlignment horizontalAlignment, TextAlignment verticalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;
	}

	public void setColor(Color2 color) {
		this.color = color;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setOrientation(TextDirection orientation) {
		this.orientation = orientation;
	}

}
