/*
 * Reads a settings element and writes its values into the display's layout editor instead of
 * producing a result object. Scale, gauge, speeds and comment are collected into fields that start
 * from their defaults, and on the closing settings tag each one is set on the editor only if it
 * differs from the matching value in the editor's current Defaults. The three option children are
 * handed to nested flag parsers through enterChild, and childFinished applies their flags as soon
 * as each closes. Gauge and speeds are accepted both at top level and inside train, and trainState
 * records which state they return to.
 */
package app.layout.xml;

import app.collect.immutable.SpeedUnit;
import app.layout.model2.CarControlOption;
import app.layout.model2.ControlOption;
import app.layout.model2.LayoutEditor;
import app.layout.model2.Defaults;
import app.layout.model2.TrainControlOption;
import app.model.Category;
import app.model.Scale;
import app.model.SpeedControl;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class SettingsParser extends BaseElementParser<Object> {
  private SettingsState state;
  /**
   * TRAIN while a train element is open, NONE otherwise; gauge, speeds and train options return to
   * it when they close.
   */
  private SettingsState trainState;
  private final LayoutEditor settings;
  private final OptionCollection<ControlOption> options;
  private final OptionCollection<TrainControlOption> trainOptions;
  private final OptionCollection<CarControlOption> carOptions;

  // Building parts.
  private Scale scale;
  private Category gauge;
  private SpeedControl speeds;
  private String comment;

  public SettingsParser(ParseContext context) {
    super(context);
    settings = context.getDisplay();
    state = trainState = SettingsState.NONE;

    scale = Scale.DEFAULT_SCALE;
    gauge = Category.DEFAULT;
    speeds = SpeedControl.DEFAULT;
    comment = "";

    // The three anonymous subclasses differ only in enum class, and each resolves a name through
    // parseEnum on that class.
    options = new OptionCollection<ControlOption>(context, ControlOption.class) {
      @Override
      protected ControlOption parseValue(String valueName) {
        return parseEnum(getEnumClass(), valueName);
      }
    };

    trainOptions = new OptionCollection<TrainControlOption>(context, TrainControlOption.class) {
      @Override
      protected TrainControlOption parseValue(String valueName) {
        return parseEnum(getEnumClass(), valueName);
      }
    };

    carOptions = new OptionCollection<CarControlOption>(context, CarControlOption.class) {
      @Override
      protected CarControlOption parseValue(String valueName) {
        return parseEnum(getEnumClass(), valueName);
      }
    };
  }

  enum SettingsState {
    NONE,
    SCALE,
    OPTIONS,
    TRAIN,
    TRAIN_GAUGE,
    TRAIN_SPEEDS,
    TRAIN_OPTIONS,
    CAR,
    CAR_OPTIONS,
    COMMENT
  }

  private void applySettings() {
    Defaults previous = settings.getDisplay();
    // Each setter runs only when its value differs from the current one; e.g. a settings element
    // with no scale child keeps the default scale, and setCalibration is called only if the
    // editor's current value is not that default.
    if (!scale.equals(previous.getColor())) {
      settings.setCalibration(scale);
    }
    if (!gauge.equals(previous.getRoute())) {
      settings.setMode(gauge);
    }
    if (!speeds.equals(previous.getDetail())) {
      settings.setOptions(speeds);
    }
    if (!comment.equals(previous.getName())) {
      settings.setTitle(comment);
    }
  }

  private SpeedControl readSpeeds(String localName, Attributes attributes) throws SAXException {
    // Each speed except factor is run through the element's unit, including a value taken from
    // SpeedControl.DEFAULT when its attribute is absent.
    SpeedUnit unit = parseSpeedUnit(localName, attributes);
    SpeedControl defaults = SpeedControl.DEFAULT;
    float max = XmlUtil.floatAttribute(localName, attributes, "max", defaults.getMaximum());
    float expectedStop = XmlUtil.floatAttribute(localName, attributes, "expected-stop", defaults.getExpectedStop());
    float restricted = XmlUtil.floatAttribute(localName, attributes, "restricted", defaults.getRestricted());
    float brake = XmlUtil.floatAttribute(localName, attributes, "brake", defaults.getBrake());
    float station = XmlUtil.floatAttribute(localName, attributes, "station", defaults.getStation());
    float shunt = XmlUtil.floatAttribute(localName, attributes, "shunt", defaults.getShunt());
    float display = XmlUtil.floatAttribute(localName, attributes, "factor", defaults.getDisplay());
    return SpeedControl.of(
        unit.transform(max),
        unit.transform(expectedStop),
        unit.transform(restricted),
        unit.transform(brake),
        unit.transform(station),
        unit.transform(shunt),
        display);
  }

  @Override
  public Object result() {
    // No object to be built.
    return null;
  }

  @Override
  public void startChildElement(String localName, Attributes attributes)
      throws SAXException {
    switch (state) {
      case NONE:
        if ("scale".equals(localName)) {
          state = SettingsState.SCALE;
          return;
        } else if ("options".equals(localName)) {
          state = SettingsState.OPTIONS;
          // The nested options parser handles everything until its element closes; childFinished
          // then applies its flags and restores the state.
          enterChild(options, attributes);
          return;
        } else if ("train".equals(localName)) {
          // Setting trainState as well lets gauge, speeds and options inside the train return here
          // instead of to NONE.
          state = trainState = SettingsState.TRAIN;
          return;
        } else if ("car".equals(localName)) {
          state = SettingsState.CAR;
          return;
        } else if ("gauge".equals(localName)) {
          state = SettingsState.TRAIN_GAUGE;
          return;
        } else if ("speeds".equals(localName)) {
          state = SettingsState.TRAIN_SPEEDS;
          speeds = readSpeeds(localName, attributes);
          return;
        } else if ("comment".equals(localName)) {
          state = SettingsState.COMMENT;
          return;
        }
        break;

      case TRAIN:
        if ("gauge".equals(localName)) {
          state = SettingsState.TRAIN_GAUGE;
          return;
        } else if ("speeds".equals(localName)) {
          state = SettingsState.TRAIN_SPEEDS;
          speeds = readSpeeds(localName, attributes);
          return;
        } else if ("options".equals(localName)) {
          state = SettingsState.TRAIN_OPTIONS;
          enterChild(trainOptions, attributes);
          return;
        }
        break;

      case CAR:
        if ("options".equals(localName)) {
          state = SettingsState.CAR_OPTIONS;
          enterChild(carOptions, attributes);
          return;
        }
        break;

      default:
        break;
    }

    unexpectedChild(localName);
  }

  @Override
  public void clear() {
    scale = Scale.DEFAULT_SCALE;
    gauge = Category.DEFAULT;
    speeds = SpeedControl.DEFAULT;
    comment = "";
  }

  @Override
  public void endElement(String localName, CharSequence text) throws SAXException {
    switch (state) {
        case TRAIN_GAUGE:
            // The gauge text is parsed as a Category name, then control continues so the state
            // returns to trainState just as for speeds.
            gauge = XmlUtil.parseEnum(Category.class, localName, text);
            // No break intended.
        case TRAIN_SPEEDS:
            // Returns instead of breaking so the shared reset to NONE below does not override
            // trainState.
            state = trainState;
            return;

        case SCALE:
            scale = Scale.fromRatio(XmlUtil.parseFloat(localName, text));
            break;

        case COMMENT:
            comment = XmlUtil.textOf(localName, text);
            break;

        case TRAIN:
            // Closing train resets trainState so a later top-level gauge or speeds ends in NONE.
            trainState = SettingsState.NONE;
            break;

        // Covers car and the remaining states; they break to the reset to NONE below.
        default:
            // Do nothing.
            break;

        // An end tag reached in NONE applies the collected values before the element is closed.
        case NONE:
            applySettings();
            closeIfMatches(localName);
            return;
    }

    state = SettingsState.NONE;
  }

  @Override
  public String tagName() {
    return "settings";
  }

  @Override
  public void begin(Attributes attributes) throws SAXException {
    super.begin(attributes);
    state = SettingsState.NONE;
  }

  @Override
  public void childFinished(XmlElementHandler<?> child) throws SAXException {
    // Each case applies flags only when the finished child is the parser opened for that state,
    // then returns to NONE, trainState or CAR respectively.
    switch (state) {
      case OPTIONS:
        if (child == options) {
          settings.setCallback(options.buildFlags());
          state = SettingsState.NONE;
        }
        break;

      case TRAIN_OPTIONS:
        if (child == trainOptions) {
          settings.setListener(trainOptions.buildFlags());
          state = trainState;
        }
        break;

      case CAR_OPTIONS:
        if (child == carOptions) {
          settings.setFilter(carOptions.buildFlags());
          state = SettingsState.CAR;
        }
        break;
    }

    super.childFinished(child);
  }
}
