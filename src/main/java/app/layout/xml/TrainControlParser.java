package app.layout.xml;

import app.archive.ReleaseInfo;
import app.archive.Version;
import app.collect.immutable.Messages;
import app.xml.AbstractXmlHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for a train-control element.
 */
public final class TrainControlParser extends AbstractXmlHandler<Version, ParseContext> {

	/**
	 * The version of this layout.
	 */
	private Version train;

	/**
	 * The source of version information.
	 */
	private final ReleaseInfo versionSource;

	/**
	 * Creates a new parser for train-control elements;
	 *
	 * @param context the parent context.
	 * @param provider provider for version information
	 */
	public TrainControlParser(ParseContext context, ReleaseInfo provider) {
		super(context);
		versionSource = provider;
	}

	@Override
	public void startChildElement(String localName, Attributes attrs)
			throws SAXException {
		// A version attribute on any child is checked, and the last accepted one becomes the
		// result.
		String value = attrs.getValue("version");
		if (value != null) {
			Version version = Version.parse(value);
			Version currentLibrary = versionSource.getVersion();
			// Files newer in major.minor than the running library are rejected; when the library
			// version is unknown, any file is accepted.
			if (currentLibrary != null && !currentLibrary.isAtLeast(version.getMajor(),
					version.getMinor())) {
				throw new SAXException(Messages.translateFormat(
						"main.error.load.file.version", version.format("")));
			}
			train = version;
		}
	}

	@Override
	public void clear() {
		train = null;
	}

	@Override
	public void endElement(String localName, CharSequence content)
			throws SAXException {
		closeIfMatches(localName);
	}

	@Override
	public String tagName() {
		return "train-control";
	}

	@Override
	public Version result() {
		return getTrain();
	}

	/**
	 * Returns the parsed version.
	 *
	 * @return the version of this layout
	 */
	public final Version getTrain() {
		return train;
	}

}
