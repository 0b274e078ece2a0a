/*
 * Wagon that follows the train it is assigned to. On a TRAIN change it moves its release listener
 * from the old train to the new one and takes itself out of the old train's composition. A release
 * of the current train clears the wagon's own train. Decoder, address and interface changes
 * recompute limits, which go to the controller when one is set and are stored directly otherwise.
 * PERMISSIONS changes feed the layout into a block tracker, whose released events remove that
 * entry from the layout. refresh drops both listeners before the base refresh.
 */
package app.signal;

import app.event.listener.BaseEventHandler;
import app.event.listener.BaseMessageHandler;
import app.event.listener.TrainObserver;
import app.layout.model2.ActionSet;
import app.layout.model2.Address3;
import app.layout.model2.ItemProperty;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.Train2;
import app.station.Accessory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wagon that listens to the train it is assigned to and keeps its block set up to date.
 */
public final class WagonController extends AbstractWagon {
	
	private static final Logger LOG = Logger.getLogger(WagonController.class.getName());
	
	/**
	 * Registered on the current train by changeTrain, and removed there or in detachListeners.
	 */
	private final TrainObserver trainListener = new BaseMessageHandler() {
		@Override
		public void released(RollingStock item) {
			onTrainRemoved(item);
		}
	};
	
	private final TrainListener blockTracker = new TrainListener(
		new BaseEventHandler() {
			@Override
			public void released(Locomotive4 event) {
				onPositionChanged(event);
			}
		});
			
	public WagonController(String name, String prototype, boolean numbered) {
		super(name, prototype, numbered);
	}
	
	/**
	 * withoutWagon returns the same instance when this wagon is not in the train, and that
	 * identity check skips both setRoute and the log line.
	 */
	private void removeFromTrain(RollingStock item) {
		Train2 train = item.getRoute();
		Train2 updated = train.withoutWagon(this);
		if (train != updated) {
			item.setRoute(updated);
			if (LOG.isLoggable(Level.CONFIG)) {
				LOG.config("Wagon '" + getName() + "' removed from train " + item.getName());
			}
		}
	}

	private void detachListeners() {
		RollingStock train = getTrain();
		if (train != null) {
			train.removeListener(trainListener);
		}
		blockTracker.clear();
	}

	/**
	 * Only the new layout goes to the tracker, and a line is logged only when update reports a
	 * change.
	 */
	private void onBlocksChanged(ActionSet old, ActionSet value) {
        if (blockTracker.update(value, null)) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Blocks changed for wagon " + getName());
            }
        }
    }

    /**
     * Re-assigning the same train does nothing. Otherwise the old train loses the listener and
     * this wagon before the new train gains the listener.
     */
    private void changeTrain(RollingStock previous, RollingStock latest) {
		if (previous == latest) {
			return;
		} else if (previous != null) {
			previous.removeListener(trainListener);
			removeFromTrain(previous);
		}
		if (latest != null) {
			latest.addListener(trainListener);
		}
	}
	
	@Override
	protected final void applyLimits(int min, int max) {
		// With a controller the limits are passed to it for this wagon; without one they are
		// stored directly.
		TrainRouteHandler controller = getController();
		if (controller != null) {
			controller.updateLimits(this, min, max);
		} else {
			setLimits(min, max);
		}
	}

	@Override
	protected void onValueChanged(ItemProperty property, Object oldValue) {
		switch (property) {
			case TRAIN:
				changeTrain((RollingStock) oldValue, getTrain());
				break;
			case DECODER:
			case ADDRESS:
				refreshLimits();
				refreshLimits();
				break;
			case INTERFACE:
				// Both branches refresh limits. When the rule is unsupported and a chain exists,
				// the parent also gets the previous accessory together with the current id.
				if (!getRule().isSupported() && getChain() != null) {
					refreshLimits();
					dispatchToParent((Accessory) oldValue, getId());
					break;
				}
				refreshLimits();
				break;
			case ID:
				if (!getRule().isSupported() && getChain() != null) {
					// An ID change refreshes nothing; under the same condition the parent gets a
					// null accessory and the previous address.
					dispatchToParent(null, (Address3) oldValue);
				}
				break;
			case PERMISSIONS:
				onBlocksChanged((ActionSet) oldValue, getLayout());
				break;
			default:
				break;
		}
		super.onValueChanged(property, oldValue);
	}

    void onPositionChanged(Locomotive4 event) {
        setLayout(getLayout().without(event));
    }
	
	@Override
	public void refresh() {
		detachListeners();
		super.refresh();
	}

	void onTrainRemoved(RollingStock item) {
		// Matches by identity, so the release of a train this wagon no longer belongs to is
		// ignored.
		if (item == getTrain()) {
			setTrain(null);
		}
	}
}
