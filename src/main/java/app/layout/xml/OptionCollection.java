/*
 * Base for parsers of an "options" list whose "option" children map to enum E. Values reported as
 * unknown are only logged at WARNING level.
 */
package app.layout.xml;

import app.layout.model2.ValueEnum;

import java.util.logging.Logger;

public abstract class OptionCollection<E extends ValueEnum<E>>
extends EnumFlagsParser<E>
{
	
	private static final Logger logger = Logger.getLogger(OptionCollection.class.getName());

	public OptionCollection(ParseContext context, Class<E> enumClass) {
		super(context, "options", "option", enumClass);
	}

	@Override
	protected final void reportUnknownValue(String value) {
		logger.warning("Unknown option: " + value);
	}
}
