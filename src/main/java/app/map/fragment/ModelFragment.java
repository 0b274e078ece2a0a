package app.map.fragment;

import a.a.a.a.g;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.diagram.view.Drawing;
import app.map.layer.ModelView;
import app.map.layer.SelectionFilter;

public final class ModelFragment extends g {

  /**
   * Held until the view is built. Calling setModelAndSelector after that does not reach the
   * existing view.
   */
  private Drawing model;
  private SelectionFilter selector;
  private ModelView mapView;

  @Override public View i0(LayoutInflater inflater, ViewGroup container, Bundle arg) {
    mapView = new ModelView(v());
    // The selector is applied only together with a model.
    if (model != null) {
      mapView.setModel(model);
      mapView.setSelector(selector);
    }
    FrameLayout frame = new FrameLayout(v());
    frame.addView(mapView);
    return frame;
  }

  @Override public void j0() {
    // setModel(null) disposes the model, so the field is cleared to keep it from reaching a new
    // view.
    mapView.setModel(null);
    model = null;
    super.j0();
  }

  public void setModelAndSelector(Drawing model, SelectionFilter selector) {
    this.model = model;
    this.selector = selector;
  }
}
