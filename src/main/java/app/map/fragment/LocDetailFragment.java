package app.map.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import app.icons.DensityIconLoader;
import app.map.color.StatusColors;
import app.main.layout.ui.adapter.EventAdapter;
import app.main.layout.ui.adapter.MessageAdapter;
import app.main.layout.ui.adapter.SignalAdapter;
import app.main.layout.ui.remote.RemoteControl;
import app.layout.model2.Locomotive;
import app.layout.model2.Locomotive4;
import app.layout.model2.ControllerAccessory;
import app.layout.model2.Odometer;
import app.layout.model2.Platform2;
import app.layout.model2.ScheduledStop;
import app.layout.model2.Train;
import app.layout.model2.RollingStock;
import app.layout.model2.NamedPinTable;
import app.layout.model2.FunctionSet;
import app.layout.model2.TrainBlockChange;
import app.layout.model2.InfoKind;
import app.layout.model2.PropertyKey4;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.BlockProperty;
import app.layout.model2.Direction;
import app.layout.model2.VehicleControl;
import app.layout.model2.TrainAssignment;
import app.layout.model2.ModeHolder;
import app.layout.model2.RouteUtils2;
import app.layout.model2.TaskScheduler;
import app.signal.SpeedScale;
import app.signal.LocoUtils;
import app.pathing.RouteState;
import app.event.listener.BlockObserver;
import app.event.listener.TrainObserver;
import app.event.listener.LocomotiveChangeListener;

import nl.gallafen.android.application50.R;

/**
 * Shows detailed information about the currently selected locomotive.
 */
public final class LocDetailFragment extends Fragment implements RemoteSink
{

	/** Currently selected block */
	private Locomotive4 currentBlock;

	/** Currently selected locomotive, may be null */
	private Train currentLoc;

	/** Currently selected train, may be null */
	private RollingStock currentTrain;

	/**
	 * Volatile so that isReady sees the value written by setCurrentLoc from any thread.
	 */
	private volatile boolean ready;

	/** Whether the user is dragging the seek bar */
	private boolean seekTracking = false;

	private RemoteControl speedListener;

	private final LocomotiveChangeListener locListener = new SignalAdapter()
	{
		@Override
		protected void onUnmute(Train loc)
		{
			if (isCurrentLoc(loc))
			{
				updateDesiredSpeed(loc);
				updateRealSpeed(loc);
				updateSpeeds(loc);
				updateFunctions(loc);
			}
		}

		@Override
		protected void onStop(Train loc)
		{
			if (isCurrentLoc(loc))
			{
				updateRealSpeed(loc);
				updateSpeeds(loc);
			}
		}

		@Override
		protected void onAttributeSet(Train loc, LocomotiveProperty attr)
		{
			if (isCurrentLoc(loc))
				switch (attr)
				{
				case SPEED_INFO:
				case SPEED_INFO_BACKWARDS:
				case SPEED_LIMIT:
					updateDesiredSpeed(loc);
					updateRealSpeed(loc);
					updateSpeeds(loc);
					break;
				case FUNCTIONS_INFO:
					updateFunctions(loc);
					break;
				case TRAIN:
					// Follows a change of the loc's train, which also moves the block selection.
					setCurrentTrain(loc.getTrain());
					break;
				default:
					// Any other loc property redraws the whole loc section.
					showLoc(loc);
				}
		}

		// Incoming speed reports would move the thumb under the user's finger and fight the values
		// onSeekProgress is sending. After tracking stops, the bar is only corrected by a later
		// speed report.
		@Override
		protected void onFeature(Train loc)
		{
			// Skip while the user drags the seek bar
			if (isCurrentLoc(loc) && !isSeekTracking())
			{
				updateDesiredSpeed(loc);
				updateSpeeds(loc);
			}
		}

		@Override
		protected void onFeatureEnabled(Train loc)
		{
			if (isCurrentLoc(loc))
			{
				updateTurnButton(loc);
				updatePositionInfo(getCurrentBlock());
			}
		}

		@Override
		protected void onLevelChange(Train loc, int function)
		{
			if (isCurrentLoc(loc))
				updateFunctionButtons(loc, function);
		}

		@Override
		protected void onMute(Train loc)
		{
			// A removed loc is deselected, which also clears the train and the block.
			if (isCurrentLoc(loc))
				setCurrentLoc(null);
		}

		@Override
		protected void onStart(Train loc)
		{
			if (isCurrentLoc(loc))
			{
				updateTotals(loc);
				updatePositionInfo(getCurrentBlock());
			}
		}

	};

	protected void cancelTrain()
	{
		ModeHolder train = getCurrentTrain();
		if (train != null)
			train.releaseAll();
	}

	/**
	 * Listens to changes of the current block.
	 */
	private final BlockObserver blockListener = new EventAdapter()
	{
		@Override
		protected void onOpen(Locomotive4 block)
		{
			if (isCurrentBlock(block))
				updateBlockColor(block);
		}

		@Override
		protected void onData(Locomotive4 block, BlockProperty property)
		{
			if (isCurrentBlock(block))
				updateBlock(block);
		}

		@Override
		protected void onReset(Locomotive4 block)
		{
			// A removed block is deselected while the train stays selected.
			if (isCurrentBlock(block))
				setCurrentBlock(null);
		}

		@Override
		protected void onClose(Locomotive4 block)
		{
			if (isCurrentBlock(block))
				updateWaitInfo(block);
		}

		@Override
		protected void onStop(Locomotive4 block)
		{
			if (isCurrentBlock(block))
				updatePositionInfo(block);
		}
	};

	/**
	 * One listener serves all function buttons; the view tag tells which function was pressed.
	 */
	private final OnClickListener clickListener = (v) -> onFunctionClick(v);

	private final OnTouchListener touchListener = (v, e) -> onFunctionTouch(v, e);

	private final TrainObserver trainListener = new MessageAdapter()
	{
		@Override
		protected void onOpen(RollingStock train)
		{
			// Follows the current train to its new block.
			if (isCurrentTrain(train))
				setCurrentBlock(train.getConsist().getControl());
		}

		@Override
		protected void onMessage(RollingStock train, PropertyKey4 attr)
		{
			// Name, type and route changes all redraw the train and route labels.
			if (attr.isName() || attr == PropertyKey4.TYPE || attr == PropertyKey4.ROUTES)
			{
				if (isCurrentTrain(train))
					updateTrainInfo(train);
			}
			else if (attr == PropertyKey4.SPEED_LIMIT)
			{
				// The composition may have no leader. A train speed limit only matters here when
				// its leader is the shown loc.
				Train loc = train.getRoute().getLeadLocomotive();
				if (loc != null && isCurrentLoc(loc))
				{
					updateDesiredSpeed(loc);
					updateRealSpeed(loc);
					updateSpeeds(loc);
				}
			}
		}

		@Override
		protected void onHeader(RollingStock train, InfoKind what)
		{
			if (isCurrentTrain(train))
				switch (what)
				{
				case ROUTE_INFO:
					updateRouteInfo(train);
					break;
				case ROUTE_STATE:
					updateRouteButtons(train);
					break;

				default:
					break;
				}
		}

		@Override
		protected void onClose(RollingStock train)
		{
			if (isCurrentTrain(train))
				setCurrentTrain(null);
		}
	};

	protected void finishTrain()
	{
		ModeHolder train = getCurrentTrain();
		if (train != null)
			train.onRemoved();
	}

	/**
	 * Gets the currently selected block, may be null.
	 * 
	 * @return the currently selected block
	 */
	public Locomotive4 getCurrentBlock()
	{
		return this.currentBlock;
	}

	/**
	 * Gets the currently selected locomotive, may be null.
	 * 
	 * @return the currently selected locomotive
	 */
	public Train getCurrentLoc()
	{
		return this.currentLoc;
	}

	/**
	 * Gets the currently selected train. Will be null if no loc is selected.
	 * 
	 * @return the currently selected train
	 */
	public RollingStock getCurrentTrain()
	{
		return this.currentTrain;
	}

	/**
	 * Tells whether the user is dragging the seek bar.
	 * 
	 * @return true while the seek bar is being tracked
	 */
	final boolean isSeekTracking()
	{
		return this.seekTracking;
	}

	/**
	 * Reference identity: every event filter here matches only the exact object that was selected.
	 */
	final boolean isCurrentBlock(Locomotive4 block)
	{
		return this.currentBlock == block;
	}

	final boolean isCurrentLoc(Train locomotive)
	{
		return this.currentLoc == locomotive;
	}

	final boolean isCurrentTrain(RollingStock train)
	{
		return this.currentTrain == train;
	}

	/**
	 * Sets the current block and updates or resets the block information.
	 * 
	 * @param block
	 *            the current block
	 */
	void setCurrentBlock(Locomotive4 block)
	{
		// Only a real change rebinds the listener. A null block resets the block text and hides
		// the wait bar.
		if (this.currentBlock != block)
		{
			if (this.currentBlock != null)
				this.currentBlock.removeListener(this.blockListener);
			this.currentBlock = block;
			if (this.currentBlock != null)
			{
				this.currentBlock.addListener(this.blockListener);

				updateBlock(block);
			}
			else
				resetBlockInfo();
		}
	}

	/**
	 * Sets the current locomotive. The current locomotive is shown in detail by this fragment. The ready flag is
	 * cleared while the change is in progress and set again afterwards.
	 * 
	 * @param loco
	 *            the current locomotive
	 */
	public void setCurrentLoc(Train loco)
	{
		// Re-selecting the same loc does nothing, so no listener is ever added twice.
		if (this.currentLoc != loco)
		{
			// Cleared first so isReady reports false while listeners and views switch over. It is
			// set again at the end, even when the new loc is null.
			this.ready = false;

			// The old loc's listener is removed before the field changes; otherwise the old loc
			// would keep notifying this fragment.
			if (this.currentLoc != null)
				this.currentLoc.removeListener(this.locListener);

			this.currentLoc = loco;

			if (this.currentLoc != null)
			{
				this.currentLoc.addListener(this.locListener);
				// Selecting a loc cascades: setCurrentTrain selects the train's block in turn, so
				// all three listeners follow the loc.
				setCurrentTrain(this.currentLoc.getTrain());

				showLoc(this.currentLoc);
			}
			else
			{
				// Clearing the loc also clears the train and, through it, the block.
				setCurrentTrain(null);

				clearLocInfo();
			}

			this.ready = true;
		}
	}

	void setCurrentTrain(RollingStock train)
	{
		if (this.currentTrain != train)
		{
			if (this.currentTrain != null)
				this.currentTrain.removeListener(this.trainListener);

			this.currentTrain = train;

			if (this.currentTrain == null)
			{
				setCurrentBlock(null);

				clearTrainInfo();
			}
			else
			{
				this.currentTrain.addListener(this.trainListener);

				// The block shown is always the one at the train's current location.
				setCurrentBlock(this.currentTrain.getConsist().getControl());

				updateTrainInfo(train);
			}
		}
	}

	final void setSeekTracking(boolean active)
	{
		this.seekTracking = active;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With attachToRoot false, the inflated layout itself is returned rather than the
		// container.
		View all = inflater.inflate(R.layout.fragment_loc_detail, container, false);

		// Color the wait progress bar
		ProgressBar waitBar = (ProgressBar) all.findViewById(R.id.wait_progress);
		waitBar.getProgressDrawable().setColorFilter(StatusColors.highlightFilter);

		bindControls(all);

		return all;
	}

	@Override
	public void onStop()
	{
		// Clearing the loc detaches the loc, train and block listeners through the setCurrentLoc
		// cascade before the superclass call.
		setCurrentLoc(null);

		super.onStop();
	}

	/**
	 * Handles a cancel button click.
	 * 
	 * @param v
	 *            the button view that was clicked
	 */
	private void onCancelClick(View v)
	{
		cancelTrain();
	}

	/**
	 * Handles an add button click.
	 * 
	 * @param v
	 *            the button view that was clicked
	 */
	private void onAddReservationClick(View v)
	{
		sendReservation(TrainBlockChange.ADD_RESERVATION);
	}

	/**
	 * Handles a direction button click.
	 * 
	 * @param v
	 *            the button view that was clicked
	 */
	private void onReleaseClick(View v)
	{
		releaseLoc();
	}

	/**
	 * Handles a remove button click.
	 * 
	 * @param v
	 *            the button view that was clicked
	 */
	private void onRemoveReservationClick(View v)
	{
		sendReservation(TrainBlockChange.REMOVE_RESERVATION);
	}

	/**
	 * Handles a stop button click.
	 * 
	 * @param v
	 *            the button view that was clicked
	 */
	private void onStopClick(View v)
	{
		stopLoc();
	}

	/**
	 * Handles a function button click.
	 * 
	 * @param v
	 *            the button view that was clicked
	 */
	private void onFunctionClick(View v)
	{
		Number function = (Number) v.getTag();
		if (function != null)
			toggleFunction(function.intValue());
	}

	/**
	 * Handles a function button touch.
	 * 
	 * @param v
	 *            the button view that was touched
	 * @param e
	 *            the motion event
	 * @return whether the event was handled
	 */
	private boolean onFunctionTouch(View v, MotionEvent e)
	{
		Number function = (Number) v.getTag();
		if (function != null)
		{
			// Momentary behaviour: the function is on only while a pointer is down. Cancel counts
			// as a release, so an aborted gesture never leaves it on.
			switch (e.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				setFunctionActive(function.intValue(), true);
				// Consuming the down event is what keeps the rest of the gesture, including its
				// release, coming to this view.
				return true;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				setFunctionActive(function.intValue(), false);
				return true;

			}
			// Other actions, such as moves, are consumed too, so they never reach the view's
			// default handling.
			return true;
		}
		// Without a tag the event is left to the view's default handling.
		return false;
	}

	/**
	 * Seek bar progress runs from 0 to 1000 over the default speed range. With a default length of
	 * 120, progress 250 sets speed 30.
	 */
	protected void onSeekProgress(SeekBar seek, int progress)
	{
		Train loc = getCurrentLoc();
		if (loc == null)
			return;

		float speed = SpeedScale.getDefaultLength(loc) * progress / 1000;
		loc.setSpeed(speed);
	}

	/**
	 * Handles a start button click.
	 * 
	 * @param v
	 *            the button view that was clicked
	 */
	private void onAutomaticClick(View v)
	{
		setMode(VehicleControl.AUTOMATIC);
	}

	/**
	 * Handles a finish button click.
	 * 
	 * @param v
	 *            the button view that was clicked
	 */
	private void onFinishClick(View v)
	{
		finishTrain();
	}

	/**
	 * Toggles the activation status of a function
	 * 
	 * @param function
	 */
	protected void toggleFunction(int function)
	{
		Train locomotive = getCurrentLoc();
		if (locomotive == null)
			return;
		boolean active = locomotive.getFunctions().get(function);
		// Switching on a primary pin with a scheduler also queues its own switch-off, with the pin
		// number as the delay argument. A missing or non-primary pin simply stays on.
		if (!active)
		{
			locomotive.setFunction2(function, true);
			Platform2 pin = locomotive.getPinTable().getPin(function);
			if (pin == null || !pin.isPrimary())
				return;
			TaskScheduler recorder = locomotive.getScheduler();
			if (recorder != null)
			{
				recorder.schedule(() -> locomotive.setFunction2(function, false), pin.getNumber());
				return;
			}
		}

		// Reached when the function was already on. It is also reached for a primary pin without a
		// scheduler, which is therefore switched on and straight off again.
		locomotive.setFunction2(function, false);

	}

	/**
	 * Sets the activation status of a function of the current locomotive.
	 * 
	 * @param function
	 *            the function to change
	 * @param active
	 *            whether the function should be active
	 */
	protected void setFunctionActive(int function, boolean active)
	{
		Train loc = getCurrentLoc();
		if (loc != null)
			loc.setFunction2(function, active);
	}

	/**
	 * Triggers an update of the display of the real speed. This is the speed that shows which speed the loco is actually
	 * driving.
	 * 
	 * @param loc
	 *            the locomotive to use
	 */
	final void updateRealSpeed(Train loc)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		ProgressBar realSpeedBar = (ProgressBar) rootView.findViewById(R.id.realSpeed);
		float max = SpeedScale.getDefaultLength(loc);
		// The bar spans 0 to 1000, and the ratio is capped at 1 so speeds above the default length
		// show a full bar. A real speed of 60 out of 120 gives 500.
		realSpeedBar.setProgress(Math.round(Math.min(1f, loc.getMaxSpeed() / max) * 1000f));
	}

	/**
	 * Triggers an update of the display of the current user-set speed and passes it on to the remote control.
	 * 
	 * @param loc
	 *            the locomotive to use
	 */
	final void updateDesiredSpeed(Train loc)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		SeekBar desiredSpeedBar = (SeekBar) rootView.findViewById(R.id.desiredSpeed);
		float max = SpeedScale.getDefaultLength(loc);
		float speed = loc.getSpeed();
		// Capped at 1, so an over-range speed pins the bar at 1000 and the remote never receives a
		// fraction above 1. Speed 90 out of 120 gives a fraction of 0.75 and a level of 750.
		float fraction = Math.min(1f, speed / max);
		int level = Math.round(fraction * 1000f);
		desiredSpeedBar.setProgress(level);

		if (this.speedListener != null)
			this.speedListener.setLevel(fraction);
	}

	/**
	 * Updates the turn button display.
	 * 
	 * @param loc
	 *            the locomotive to use
	 */
	final void updateTurnButton(Train loc)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		ImageButton turnButton = (ImageButton) rootView.findViewById(R.id.turn);
		Direction direction = loc.getDirection();
		turnButton.setImageResource(direction.isMoving()
				? direction.isForward() ? R.drawable.forward : R.drawable.backward : R.drawable.direction);
	}

	/**
	 * Updates the block display in the current fragment. Sets both the text and color of the block TextView.
	 * 
	 * @param block
	 *            the current block
	 */
	final void updateBlock(Locomotive4 block)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		TextView blockView = (TextView) rootView.findViewById(R.id.block);
		blockView.setText(block.getName());
		updateBlockColor(block);
		updatePositionInfo(block);
		updateWaitInfo(block);
	}

	final void updateBlockColor(Locomotive4 block)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		TextView blockView = (TextView) rootView.findViewById(R.id.block);
		blockView.setTextColor(StatusColors.alarmTint(block, Color.LTGRAY));
	}

	private void bindControls(View view)
	{
		SeekBar seek = (SeekBar) view.findViewById(R.id.desiredSpeed);
		ImageButton turn = (ImageButton) view.findViewById(R.id.turn);
		ImageButton halt = (ImageButton) view.findViewById(R.id.halt);
		ImageButton start = (ImageButton) view.findViewById(R.id.start);
		ImageButton finish = (ImageButton) view.findViewById(R.id.finish);
		ImageButton cancel = (ImageButton) view.findViewById(R.id.cancel);
		ImageButton add = (ImageButton) view.findViewById(R.id.add_reservation);
		ImageButton remove = (ImageButton) view.findViewById(R.id.remove_reservation);

		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
			{
				// setProgress calls from updateDesiredSpeed also arrive here, with fromUser false.
				// Dropping them stops a displayed speed from being sent back to the locomotive as
				// a new command.
				if (fromUser)
					onSeekProgress(seek, progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seek)
			{
				setSeekTracking(true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seek)
			{
				setSeekTracking(false);
			}
		});

		// The turn button reverses the direction through releaseLoc.
		turn.setOnClickListener((v) -> onReleaseClick(v));
		halt.setOnClickListener((v) -> onStopClick(v));
		start.setOnClickListener((v) -> onAutomaticClick(v));
		finish.setOnClickListener((v) -> onFinishClick(v));
		cancel.setOnClickListener((v) -> onCancelClick(v));
		add.setOnClickListener((v) -> onAddReservationClick(v));
		remove.setOnClickListener((v) -> onRemoveReservationClick(v));

	}

	/**
	 * Returns whether this fragment is ready to display details about the current locomotive, or false otherwise. Use
	 * setCurrentLoc to make a new loc current.
	 */
	@Override
	public boolean isReady()
	{
		return this.ready;
	}

	private void resetBlockInfo()
	{
		View rootView = getView();
		if (rootView == null)
			return;
		TextView blockView = (TextView) rootView.findViewById(R.id.block);
		TextView waitInfoView = (TextView) rootView.findViewById(R.id.wait_info);
		ProgressBar waitBar = (ProgressBar) rootView.findViewById(R.id.wait_progress);
		blockView.setText(R.string.block_none);
		waitInfoView.setText("");
		waitBar.setProgress(0);
		waitBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Stops the selected locomotive.
	 */
	public void stopLoc()
	{
		Train loc = getCurrentLoc();
		if (loc != null)
			loc.stop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Show the current locomotive again
		Train current = getCurrentLoc();
		if (current != null)
			showLoc(current);
	}

	@Override
	public void setSpeedFraction(float fraction)
	{
		Train loco = getCurrentLoc();
		if (loco == null)
			return;
		// Remote fractions scale against the length for the current direction, while the seek bar
		// uses the default length. A fraction of 0.5 with a length of 80 gives 40.
		float speed = fraction * SpeedScale.getLength(loco, loco.getDirection());
		loco.setSpeed(speed);
	}

	@Override
	public void speedDown()
	{
		Train loco = getCurrentLoc();
		if (loco == null)
			return;
		float speed = loco.getSpeed();
		loco.setSpeed(LocoUtils.roundDown(speed, 5f));
	}

	@Override
	public void updateMotion()
	{
		Train loco = getCurrentLoc();
		if (loco != null)
			SpeedScale.updateMotion(loco);
	}

	@Override
	public void toggleDecouple()
	{
		Train loco = getCurrentLoc();
		if (loco == null)
			return;
		// The pin found by the "decouple" prefix is flipped. A negative index means none was
		// found, and nothing happens.
		int index = loco.getPinTable().indexOfPrefix("decouple");
		if (index >= 0)
		{
			FunctionSet functions = loco.getFunctions();
			boolean functionValue = !functions.get(index);
			loco.setFunction2(index, functionValue);
		}
	}

	@Override
	public void addReservation()
	{
		RollingStock train = getCurrentTrain();
		if (train != null)
			train.enter(TrainBlockChange.ADD_RESERVATION, null);
	}

	@Override
	public void speedUp()
	{
		Train loco = getCurrentLoc();
		if (loco != null)
		{
			float speed = loco.getSpeed();
			// The rounded-up speed is capped at the default length, the same top the seek bar
			// uses, so repeated presses stop at full scale.
			loco.setSpeed(Math.min(LocoUtils.roundUp(speed, 5f), SpeedScale.getDefaultLength(loco)));
		}
	}

	@Override
	public void refresh()
	{
		Train current = getCurrentLoc();
		if (current != null)
			current.refresh();
	}

	@Override
	public void setRemoteControl(RemoteControl l)
	{
		this.speedListener = l;
	}

	@Override
	public void removeReservation()
	{
		RollingStock train = getCurrentTrain();
		if (train != null)
			train.enter(TrainBlockChange.REMOVE_RESERVATION, null);
	}

	/**
	 * Updates the position information of the current train on the given block. If no position is known, the text is
	 * cleared and the progress bar hidden. If the block length is known and the position lies within it, the distances
	 * to both ends are shown together with a progress bar; otherwise only the position is shown.
	 * 
	 * @param locBlock
	 *            the block of the current loc.
	 */
	final void updatePositionInfo(Locomotive4 locBlock)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		TextView positionInfoView = (TextView) rootView.findViewById(R.id.position_info);
		ProgressBar positionBar = (ProgressBar) rootView.findViewById(R.id.position_progress);
		RollingStock train = this.getCurrentTrain();
		TrainAssignment assignment = locBlock != null && train != null ? locBlock.getSequence().findTrain(train)
				: null;
		float blockLength = locBlock != null ? locBlock.getLength() : 0f;
		// Float.NaN means that no position is known
		float position = assignment != null ? assignment.getSpeed() : Float.NaN;
		String positionString = "";
		if (!Float.isNaN(position))
		{
			// A zero length counts as unknown. In that case, or when the position lies past the
			// end, only the position is shown and the bar is hidden.
			if (blockLength == 0f || position > blockLength)
			{
				positionString = getString(R.string.position_format, position);
				positionBar.setProgress(0);
				positionBar.setVisibility(View.INVISIBLE);
			}
			else
			{
				// A length of 200 and a position of 50 give 150 to the end and a bar level of 250
				// out of 1000.
				float endDistance = blockLength - position;
				positionString = getString(R.string.position_format_both, position, endDistance);
				positionBar.setProgress((int) (1000f * position / blockLength));
				positionBar.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			positionBar.setProgress(0);
			positionBar.setVisibility(View.INVISIBLE);
		}
		positionInfoView.setText(positionString);
	}

	/**
	 * Updates the info display of the given locomotive.
	 * 
	 * @param loc
	 *            the locomotive to show
	 */
	final void showLoc(Train loc)
	{
		View rootView = getView();
		if (rootView == null)
		{
			Log.i("LocDetailFragment", "No rootview, could not show loc");
			return;
		}

		TextView nameView = (TextView) rootView.findViewById(R.id.name);
		TextView descriptionView = (TextView) rootView.findViewById(R.id.description);
		ImageView imageView = (ImageView) rootView.findViewById(R.id.image);
		nameView.setText(loc.getName());
		descriptionView.setText(loc.getDescription());
		imageView.setImageBitmap((Bitmap) loc.getImage().getImage());

		updateTurnButton(loc);
		updateDesiredSpeed(loc);
		updateRealSpeed(loc);
		updateTotals(loc);
		updateSpeeds(loc);
		updateFunctions(loc);
	}

	/**
	 * Clears all the data of the locomotive part of the fragment, by clearing all text fields and resetting all images.
	 */
	private void clearLocInfo()
	{
		View rootView = getView();
		if (rootView == null)
			return;
		TextView nameView = (TextView) rootView.findViewById(R.id.name);
		TextView descriptionView = (TextView) rootView.findViewById(R.id.description);
		ImageView imageView = (ImageView) rootView.findViewById(R.id.image);
		ImageButton turnButton = (ImageButton) rootView.findViewById(R.id.turn);
		SeekBar desiredSpeedBar = (SeekBar) rootView.findViewById(R.id.desiredSpeed);
		ProgressBar realSpeedBar = (ProgressBar) rootView.findViewById(R.id.realSpeed);
		TextView totalView = (TextView) rootView.findViewById(R.id.totals);
		TextView speedsView = (TextView) rootView.findViewById(R.id.speeds);
		LinearLayout functionsView = (LinearLayout) rootView.findViewById(R.id.functions);

		nameView.setText("???");
		descriptionView.setText("");
		imageView.setImageDrawable(null);
		turnButton.setImageResource(R.drawable.direction);
		desiredSpeedBar.setProgress(0);
		realSpeedBar.setProgress(0);
		totalView.setText(getString(R.string.totals_none));
		speedsView.setText(getString(R.string.speeds_none));
		functionsView.removeAllViews();
		functionsView.setBackgroundColor(Color.DKGRAY);
	}

	/**
	 * Clears all the train-related data in the fragment.
	 */
	private void clearTrainInfo()
	{
		View root = getView();
		if (root == null)
			return;
		TextView trainView = (TextView) root.findViewById(R.id.train);
		TextView routeView = (TextView) root.findViewById(R.id.route);
		ImageButton start = (ImageButton) root.findViewById(R.id.start);
		ImageButton finish = (ImageButton) root.findViewById(R.id.finish);
		ImageButton cancel = (ImageButton) root.findViewById(R.id.cancel);
		ImageButton add = (ImageButton) root.findViewById(R.id.add_reservation);
		ImageButton remove = (ImageButton) root.findViewById(R.id.remove_reservation);

		trainView.setText(getString(R.string.train_none));
		routeView.setText(getString(R.string.route_none));
		setButtonEnabled(start, false);
		setButtonEnabled(finish, false);
		setButtonEnabled(cancel, false);
		setButtonEnabled(add, false);
		setButtonEnabled(remove, false);
	}

	/**
	 * Updates the totals information: the distance driven and the driving time.
	 * 
	 * @param loc
	 *            the locomotive to reflect
	 */
	final void updateTotals(Train loc)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		TextView totalsView = (TextView) rootView.findViewById(R.id.totals);
		Odometer odometer = loc.getPosition();
		double distance = odometer.getDistance();
		int time = odometer.getTimeSeconds();
		// 3725 seconds give 1 h, 2 min, 5 s. Hours are not wrapped at a day.
		int hours = time / 3600;
		int minutes = (time / 60) % 60;
		int seconds = time % 60;
		totalsView.setText(getString(R.string.totals_format, distance, hours, minutes, seconds));
	}

	/**
	 * Updates the speed and notch information.
	 * 
	 * @param loc
	 *            the locomotive to reflect
	 */
	final void updateSpeeds(Train loc)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		TextView speedsView = (TextView) rootView.findViewById(R.id.speeds);
		float desiredSpeed = loc.getSpeed();
		float realSpeed = loc.getMaxSpeed();
		int desiredNotch = loc.getSpeedStep();
		int realNotch = loc.getSpeedSteps();
		speedsView.setText(getString(R.string.speeds_format, desiredSpeed, realSpeed, desiredNotch, realNotch));
	}

	/**
	 * Instructs the current train to assume the given control mode.
	 * 
	 * @param mode
	 *            the control mode
	 */
	protected void setMode(VehicleControl mode)
	{
		ModeHolder train = getCurrentTrain();
		if (train != null)
			train.setControlType(mode);
	}

	/**
	 * Sends a reservation command to the current train.
	 * 
	 * @param change
	 *            the reservation command
	 */
	protected void sendReservation(TrainBlockChange change)
	{
		RollingStock train = getCurrentTrain();
		if (train != null)
			train.enter(change, null);
	}

	/**
	 * Sets whether a button is clickable and/or and enabled. Both values are always set.
	 * 
	 * @param button
	 *            the ImageButton to affect
	 * @param enabled
	 *            whether the button is should be clickable and enabled
	 */
	final void setButtonEnabled(ImageButton button, boolean enabled)
	{
		// A missing button is ignored.
		if (button == null)
			return;
		button.setEnabled(enabled);
		button.setClickable(enabled);
	}

	/**
	 * Updates the route button representation with a current route state.
	 * 
	 * @param train
	 *            the train to show
	 */
	final void updateRouteButtons(RollingStock train)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		TextView routeTextView = (TextView) rootView.findViewById(R.id.route);
		ImageButton startButton = (ImageButton) rootView.findViewById(R.id.start);
		ImageButton finishButton = (ImageButton) rootView.findViewById(R.id.finish);
		ImageButton cancelButton = (ImageButton) rootView.findViewById(R.id.cancel);
		ImageButton addReservationButton = (ImageButton) rootView.findViewById(R.id.add_reservation);
		ImageButton removeReservationButton = (ImageButton) rootView.findViewById(R.id.remove_reservation);

		RouteState state = train.getRouteState();
		routeTextView.setTextColor(StatusColors.statusTint(state, Color.LTGRAY));

		// Start and the reservation buttons work only when no route is running. Cancel works while
		// active or finishing, and finish only while active. Any other state leaves the buttons
		// unchanged.
		switch (state)
		{
		case NONE:
			setButtonEnabled(startButton, true);
			setButtonEnabled(finishButton, false);
			setButtonEnabled(cancelButton, false);
			setButtonEnabled(addReservationButton, true);
			setButtonEnabled(removeReservationButton, true);
			break;
		case ACTIVE:
			setButtonEnabled(startButton, false);
			setButtonEnabled(finishButton, true);
			setButtonEnabled(cancelButton, true);
			setButtonEnabled(addReservationButton, false);
			setButtonEnabled(removeReservationButton, false);
			break;
		case FINISHING:
			setButtonEnabled(startButton, false);
			setButtonEnabled(finishButton, false);
			setButtonEnabled(cancelButton, true);
			setButtonEnabled(addReservationButton, false);
			setButtonEnabled(removeReservationButton, false);
			break;
		}
	}

	/**
	 * Called when a new train has been assigned. Updates the text labels for the train name and its route or type, and
	 * updates the route buttons and route information.
	 * 
	 * @param train
	 *            the new train
	 */
	final void updateTrainInfo(RollingStock train)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		TextView trainView = (TextView) rootView.findViewById(R.id.train);
		TextView routeView = (TextView) rootView.findViewById(R.id.route);
		Locomotive route = train.getSchedule().getLocomotive();

		trainView.setText(getString(R.string.train_format, train.getName(), train.getDescription()));
		// Without a route, the label falls back to the driver's type, or to a "none" text when
		// there is no driver.
		if (route != null)
			routeView.setText(getString(R.string.route_format, route.getName(), route.getDescription()));
		else
		{
			ControllerAccessory trainType = train.getDriver();
			if (trainType == null)
				routeView.setText(R.string.train_type_none);
			else
				routeView.setText(getString(R.string.train_type_format, trainType.getName(), trainType.getDescription()));
		}
		updateRouteButtons(train);
		updateRouteInfo(train);
	}

	final void updateRouteInfo(RollingStock train)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		TextView routeInfoView = (TextView) rootView.findViewById(R.id.route_info);

		routeInfoView.setText(train.getRouteInfo().getMessage());
	}

	@SuppressLint("SetTextI18n")
	final void updateFunctions(Train loc)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		Context context = getActivity();
		LinearLayout functionsView = (LinearLayout) rootView.findViewById(R.id.functions);
		// Buttons are rebuilt from scratch on each call, so earlier listeners and selection states
		// are discarded.
		functionsView.removeAllViews();
		functionsView.setBackgroundColor(Color.DKGRAY);

		NamedPinTable pinNames = loc.getPinTable();
		// A locomotive without pins leaves an empty gray strip.
		if (pinNames.isEmpty())
			return;

		// 48 dp converted to pixels for square buttons; a density of 2.0 gives 96 px. The single
		// LayoutParams instance is shared by every button.
		final int size = Math.round(48f * context.getResources().getDisplayMetrics().density);
		LayoutParams layout = new LinearLayout.LayoutParams(size, size);

		FunctionSet functions = loc.getFunctions();
		View view;
		int lowest = pinNames.firstIndex();
		int highest = pinNames.lastIndex();
		int count = loc.getCount();
		// Walks every index from the first pin to the last and skips gaps with no pin. Button
		// order follows function index, but child positions do not match function numbers.
		for (int i = lowest; i <= highest; ++i)
		{
			Platform2 pin = pinNames.getPin(i);
			if (pin == null)
				continue;
			Bitmap image = DensityIconLoader.getIcon(pin.getNote());
			// Only indices below getCount are enabled. The rest are shown dimmed, with alpha
			// 0x48 or gray text, and cannot be pressed.
			boolean state = i < count;
			if (image != null)
			{
				ImageButton imageButton = new ImageButton(context);
				view = imageButton;
				imageButton.setScaleType(ScaleType.FIT_CENTER);
				imageButton.setImageBitmap(image);
				imageButton.setImageAlpha(state ? 0xFF : 0x48);
			}
			else
			{
				Button button = new Button(context);
				view = button;
				button.setText("f" + i);
				button.setTextColor(state ? Color.WHITE : Color.GRAY);
				button.setTextSize(12f);
			}
			view.setEnabled(state);
			view.setBackgroundColor(Color.DKGRAY);
			// The tag carries the function index that onFunctionClick, onFunctionTouch and
			// updateFunctionButtons read back. They cannot rely on child position, because of the
			// gaps.
			view.setTag(Integer.valueOf(i));

			view.setLayoutParams(layout);
			// A primary pin numbered 0 gets press-and-hold behaviour through the touch listener.
			// All other pins toggle on click.
			if (pin.isPrimary() && pin.getNumber() == 0)
				view.setOnTouchListener(touchListener);
			else
				view.setOnClickListener(clickListener);

			boolean active = functions.get(i);
			setFunctionSelected(view, active);

			functionsView.addView(view);
		}
	}

	/**
	 * Handles an action where the given function's state changes. Sets the selection of the associated button.
	 * 
	 * @param function
	 *            the function that was affected
	 */
	final void updateFunctionButtons(Train loc, int function)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		LinearLayout functionsView = (LinearLayout) rootView.findViewById(R.id.functions);
		int count = functionsView.getChildCount();
		FunctionSet functions = loc.getFunctions();

		// Go through all buttons and set their selection
		for (int i = 0; i < count; ++i)
		{
			View view = functionsView.getChildAt(i);
			Number viewFunction = (Number) view.getTag();
			if (viewFunction == null)
				continue;
			int buttonFunction = viewFunction.intValue();
			// A negative function number refreshes every button, not just one.
			if (function < 0 || function == buttonFunction)
			{
				boolean active = functions.get(buttonFunction);
				setFunctionSelected(view, active);
			}
		}
	}

	private void setFunctionSelected(View view, boolean active)
	{
		// Resource 0 removes the background drawable, including the gray colour set when the
		// button was built.
		view.setBackgroundResource(active ? R.drawable.button_selected : 0);
		view.setSelected(active);
	}

	final void updateWaitInfo(Locomotive4 block)
	{
		View rootView = getView();
		if (rootView == null)
			return;
		TextView waitInfoView = (TextView) rootView.findViewById(R.id.wait_info);
		ProgressBar waitBar = (ProgressBar) rootView.findViewById(R.id.wait_progress);
		String waitString = "";

		RollingStock train = this.getCurrentTrain();
		ScheduledStop stop = train != null ? RouteUtils2.getFeature(block, train) : null;

		if (stop != null)
		{
			// A started stop shows its remaining time, otherwise its whole duration.
			// Milliseconds are shown as seconds, so 4500 becomes 4.5.
			long millis = stop.isStarted() ? stop.getRemaining() : stop.getDuration();
			float progress = (float) millis / 1000f;
			// The bar counts down: a stop progress of 0.25 leaves a level of 750 out of 1000.
			int waitLevel = (int) (1000f - stop.getProgress() * 1000f);

			waitBar.setVisibility(View.VISIBLE);
			waitBar.setProgress(waitLevel);
			waitString = getString(R.string.wait_format, progress);
		}
		else
		{
			waitBar.setProgress(0);
			waitBar.setVisibility(View.INVISIBLE);
		}

		waitInfoView.setText(waitString);
	}

	public void releaseLoc()
	{
		Train loc = getCurrentLoc();
		if (loc != null)
			loc.setDirection(loc.getDirection().reverse());
	}

}
