/*
 * Shared base for road and track turnouts: a direction, an optional source element, section
 * options, a step and an optional controller held through its getElements holder. It writes
 * direction and follow attributes, the options name and any step other than 1. It writes the
 * controller block only when there is no element.
 */
package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.Comparisons;
import app.layout.model2.Block;
import app.layout.model2.Controllable;
import app.layout.model2.SectionOptions;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlWriter;

public abstract class TurnoutItemBase<T extends BlockElement>
	extends BoardItem
{

	private final Direction direction;
	private final T element;
	private final SectionOptions options;
	private final int step;

	/**
	 * Only setController fills this with a value, which lets getController cast to Controllable.
	 */
	private volatile ClearableHolder<Block> holder;

	public TurnoutItemBase(int column, int row, int layer, Direction direction, T element, SectionOptions options, int step) {
		super(column, row, layer);
		this.direction = direction;
		this.element = element;
		this.options = options;
		this.step = step;
		holder = ClearableHolder.empty();
	}

	@Override
	protected final void writeFollow(XmlWriter writer, Direction from, Direction follow) {
		final var own = getDirection();
		if (own.isValid()) {
			writer.attribute("direction", own.getSymbol());
		}
		// Follow is written only when it is valid and differs from the item's own direction; the
		// from argument is not used here.
		if (follow.isValid() && follow != own) {
			writer.attribute("follow", follow.getSymbol());
		}
	}

	@Override
	protected final void writeLayer(XmlWriter writer) {
		super.writeLayer(writer);
		writer.attribute("type", options.getName());
		final var step = this.step;
		// Step 1 is left out; for example, a step of 2 writes step="2".
		if (step != 1) {
			writer.attributeInt("step", step);
		}
	}

	public final Direction getDirection() {
		return direction;
	}

	@Override
	protected final boolean writeExtras(XmlWriter writer) {
		// An item with a source element writes no turnout block and returns false.
		if (element != null) {
			return false;
		}
		return ControlXmlWriter.writeNamedBlock(writer, "turnout", getController());
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		final var other = (TurnoutItemBase<?>) item;
		// Options and controller are compared by identity, and the element through
		// Comparisons.equalObjects.
		return super.isSameAs(item) &&
			direction == other.direction &&
			options == other.options &&
			step == other.step &&
			Comparisons.equalObjects(element, other.element) &&
			getController() == other.getController();
	}

	@Override
	public final String typeName() {
		return "turnout-item";
	}

	public final int getStep() {
		return step;
	}

	public final Controllable getController() {
		return (Controllable) holder.get();
	}

	public final SectionOptions getOptions() {
		return options;
	}

	public final void setController(Controllable controller) {
		holder = controller == null ?
			ClearableHolder.empty() : controller.getElements();
	}

	public final T getSource() {
		return element;
	}

}
