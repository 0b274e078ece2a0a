/*
 * Links the locomotives on its blocks to this station and keeps a StationQueue of trains sized by
 * getSize. The block watcher's events release a transporter's routes, rebuild routes or drop a
 * released block. Changes to blocks, train types and threshold rewatch the affected items and
 * reset, dispatch or clear the queue. Most route work happens only when the size is positive; a
 * size of zero clears the queue or refuses trains.
 */
package app.signal;

import app.layout.model2.TrainProperty;
import app.event.listener.BaseEventHandler;
import app.event.listener.ItemEvent;
import app.layout.model2.BlockProperty;
import app.layout.model2.DecoderProperty2;
import app.layout.model2.EmptyAwareSet;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.StationBlock;
import app.layout.model2.StationTrainTypes;
import app.layout.model2.StationType;
import app.layout.model2.TrainSequence;
import app.layout.model2.TrainSource;
import app.layout.model2.TrainType;
import app.layout.model2.BlockList;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A station that links the trains on its blocks to itself and dispatches them by its threshold.
 */
public final class StationManager extends AbstractStation {

	private static final Logger logger = Logger.getLogger(StationManager.class.getName());

	/**
	 * Any property change of a watched train type removes that type from the station's types;
	 * release is ignored.
	 */
	private final ReceiverAdapter trainTypeWatcher = new ReceiverAdapter(new ItemEvent() {

		@Override
		public void propertyChanged(TrainType trainType, TrainProperty property, Object oldValue) {
			StationManager.this.onTrainTypeChanged(trainType);
		}

		@Override
		public void released(TrainType trainType) {
		}

	});

	private final TrainListener blockWatcher = new TrainListener(new BaseEventHandler() {
		@Override
		public void onConnectionChanged(Locomotive4 transporter, EmptyAwareSet trainsAtBlock) {
			// Routes are released only when the block held entries before (trainsAtBlock is the
			// previous set), the station size is positive and the transporter's set is now empty.
			if (!trainsAtBlock.isEmpty() && getSize() > 0 && transporter.getConnection().isEmpty())
				removeFromRoutes(transporter);
		}

		@Override
		public void propertyChanged(Locomotive4 transporter, BlockProperty key, Object from) {
			// Only ACTIVE changes matter; routes are rebuilt from the current blocks when the size
			// is positive.
			if (key == BlockProperty.ACTIVE) {
				int block = getSize();
				if (block > 0)
					updateRoutes(block);
			}
		}

		@Override
		public void released(Locomotive4 transporter) {
			StationManager.this.refreshBlocks(transporter);
		}

		@Override
		public void onSideInfoChanged(Locomotive4 item, TrainSequence bufferList) {
			// Routes are rebuilt only for an extra block whose new sequence differs from the
			// previous one in its moving flag.
			int nSize = getSize();
			if (nSize > 0) {
				StationBlock listener = getGroup().find(item);
				if (listener != null && listener.isExtra() && item.getSequence().isMoving() != bufferList.isMoving())
					updateRoutes(nSize);
			}
		}
	});

	/**
	 * Links locomotives entering the watched set to this station. On removal the link is cleared
	 * only if the locomotive still points here, so one since linked to another station keeps that
	 * link.
	 */
	private final ListenerSet.ChangeCollector<Locomotive4> stationLinker = new ListenerSet.ChangeCollector<Locomotive4>() {
		@Override
		public void add(Locomotive4 item) {
			item.setStation(StationManager.this);
		}

		@Override
		public void remove(Locomotive4 item) {
			if (item.getAccessory() == StationManager.this)
				item.setStation(null);
		}
	};

	private final StationQueue routeState;

	public StationManager(String id, String name, StationType type) {
		super(id, name, type);
		this.routeState = new StationQueue(this);
	}

	private void onBlocksChanged(BlockList oldBlocks, BlockList attachedIds) {
		// update's result only controls logging; the queue is reset from the new blocks whenever
		// the size is positive.
		if (blockWatcher.update(attachedIds, stationLinker)) {
			if (logger.isLoggable(Level.FINER))
				logger.finer("Blocks changed for station " + getName());
		}
		int nSize = getSize();
		if (nSize > 0)
			routeState.resetWith(attachedIds, nSize);
	}

	private void onTrainTypesChanged(StationTrainTypes oldTypes, StationTrainTypes attachedIds) {
		if (trainTypeWatcher.update(attachedIds, null)) {
			if (logger.isLoggable(Level.FINER))
				logger.finer("Train types changed for station " + getName());
		}
	}

	/**
	 * A threshold of zero empties the queue; any other size dispatches queued trains with it.
	 */
	private void onThresholdChanged(int oldThreshold) {
		int nSize = getSize();
		if (nSize == 0)
			routeState.clearAll();
		else
			routeState.dispatch(nSize);
	}

	@Override
	public boolean hasOption(TrainSource train) {
		int nSize = getSize();
		if (nSize != 0 && routeState.enqueue(train, nSize)) {
			train.reset();
			routeState.dispatch(nSize);
			return true;
		}
		return false;
	}

	@Override
	public void setSource(RollingStock rollingStock) {
		routeState.onOwnerChanged(rollingStock);
	}

	void refreshBlocks(Locomotive4 transporter) {
		BlockList currentBlocks = getGroup();
		BlockList updatedBlocks = currentBlocks.without(transporter);
		// without returns the same instance when the transporter is absent, so nothing changes
		// then. Otherwise its routes are removed against the reduced list before that list is
		// stored.
		if (currentBlocks != updatedBlocks) {
			if (getSize() > 0)
				routeState.removeFor(transporter, updatedBlocks);
			setGroup(updatedBlocks);
		}
	}

	public void removeFromRoutes(Locomotive4 transporter) {
		routeState.releaseFor(transporter);
	}

	final void updateRoutes(int nSize) {
		routeState.resetWith(getGroup(), nSize);
	}

	@Override
	protected void onValueChanged(DecoderProperty2 key, Object oldValue) {
		switch (key) {
			case BLOCKS:
				onBlocksChanged((BlockList) oldValue, getGroup());
				break;
			case TRAIN_TYPES:
				onTrainTypesChanged((StationTrainTypes) oldValue, getMode());
				break;
			case THRESHOLD:
				onThresholdChanged(((Number) oldValue).intValue());
				break;
			default:
				break;
		}
		super.onValueChanged(key, oldValue);
	}

	void onTrainTypeChanged(TrainType trainType) {
		setMode(getMode().without(trainType));
	}

	@Override
	public void refresh() {
		// Blocks are emptied first, then the watchers and the queue, and the base refresh runs
		// last.
		setGroup(BlockList.EMPTY);
		trainTypeWatcher.clear();
		blockWatcher.clear();
		routeState.clearAll();
		super.refresh();
	}

}
