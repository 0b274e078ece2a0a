/*
 * Fills a train's list row with title, description and image. The text colour comes from the alarm
 * tint of the controlling locomotive. bind reads the train's rolling stock to choose that colour,
 * the route state and any scheduled stop. It then shows either a countdown to the stop or the
 * speed step against the number of steps. Both progress widgets are hidden when the train is idle.
 */
package app.ui.list;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteUtils2;
import app.layout.model2.ScheduledStop;
import app.layout.model2.Train;
import app.layout.model2.Train2;
import app.map.color.StatusColors;
import app.pathing.RouteState;

import nl.gallafen.android.application50.R;

public final class ProgressViewHolder extends ItemViewHolder<Train> {
	private final ProgressBar progressBar;
	private final TextView infoView;

	public ProgressViewHolder(final View view) {
		super(view);
		this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
		this.infoView = (TextView) view.findViewById(R.id.info);
	}

	@Override
	public void bind(final Train train) {
		final RollingStock rollingStock = train.getTrain();
		String title = train.getName();
		ScheduledStop feature = null;
		// Text colour kept when there is no rolling stock or no controlling locomotive.
		int textColor = -7829368;
		RouteState routeState;
		if (rollingStock != null) {
			Train2 route = rollingStock.getRoute();
			int baseColor;
			// When the route has more than one locomotive, the lead and the others get different
			// base colours and the title gets an arrow.
			if (route != null && route.getLocomotiveCount() > 1) {
				boolean isLead = (route.getLeadLocomotive() == train);
				baseColor = isLead ? -3355444 : -7829368;
				title += "\u2194"; // arrow
			} else {
				baseColor = -3355444;
			}
			routeState = rollingStock.getRouteState();

			Locomotive4 locomotive = rollingStock.getConsist().getControl();

			if (locomotive != null) {
				textColor = StatusColors.alarmTint(locomotive, baseColor);
				feature = RouteUtils2.getFeature(locomotive, rollingStock);
			}
		} else {
			// Without rolling stock, feature stays null, so visibility depends only on the speed
			// step and the speed.
			routeState = RouteState.NONE;
		}

		nameView.setText(title);
		nameView.setTextColor(textColor);

		this.descriptionView.setText(train.getDescription());
		descriptionView.setTextColor(textColor);

		// getImage().getImage() must hold a Bitmap; anything else throws ClassCastException.
		imageView.setImageBitmap((Bitmap) train.getImage().getImage());

		// Show progress while the route is active, progress was made, the target speed exceeds 9 or a stop is scheduled
		int progress = train.getSpeedStep();
		boolean visible = routeState.isActive() || (progress > 0) || (train.getSpeed() > 9) || (feature != null);
		if (visible) {
			int progressTint = StatusColors.statusTint(routeState, -3355444);
			float speed = train.getSpeed();
			// A stopped train with a scheduled stop shows a countdown: the remaining time once the
			// stop has started, otherwise its full duration, so 12000 ms shows as "12 s".
			if (speed == 0 && feature != null) {
				// Find time until next stop
				long time = feature.isStarted() ? feature.getRemaining() : feature.getDuration();
				// A stop progress of 0.25 gives progress 750 of 1000.
				progress = (int) (1000 - feature.getProgress() * 1000);
				progressBar.setMax(1000);
				progressBar.setProgress(progress);
				progressBar.getProgressDrawable().setColorFilter(StatusColors.highlightFilter);
				infoView.setText(String.format("%.0f s", (time / 1000f)));
			} else {
				// Show speed and progress
				progressBar.setMax(train.getSpeedSteps());
				progressBar.setProgress(progress);
				progressBar.getProgressDrawable().setColorFilter(StatusColors.accentFilter);
				infoView.setText(String.format("%.0f km/h", train.getSpeed()));
			}
			progressBar.setVisibility(View.VISIBLE);
			infoView.setVisibility(View.VISIBLE);
			infoView.setTextColor(progressTint);
		} else {
			// INVISIBLE rather than GONE keeps the widgets' layout space in the row.
			progressBar.setVisibility(View.INVISIBLE);
			infoView.setVisibility(View.INVISIBLE);
		}
	}
}
