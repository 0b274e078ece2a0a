/*
 * Hosts a ModelView inside a frame and gives it the drawing and selection filter stored by
 * setModelAndSelector. These are applied only when the view is created, so setModelAndSelector
 * must be called before onCreateView. onDestroyView hands the view null, which makes ModelView
 * close the drawing, and then forgets the drawing.
 */
package app.map.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.diagram.view.Drawing;
import app.map.layer.ModelView;
import app.map.layer.SelectionFilter;

public final class ModelFragment extends Fragment {

  private Drawing model;
  private SelectionFilter selector;
  private ModelView mapView;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg) {
    mapView = new ModelView(getContext());
    if (model != null) {
      mapView.setModel(model);
      mapView.setSelector(selector);
    }
    FrameLayout frame = new FrameLayout(getContext());
    frame.addView(mapView);
    return frame;
  }

  @Override public void onDestroyView() {
    mapView.setModel(null);
    model = null;
    super.onDestroyView();
  }

  public void setModelAndSelector(Drawing model, SelectionFilter selector) {
    this.model = model;
    this.selector = selector;
  }
}
