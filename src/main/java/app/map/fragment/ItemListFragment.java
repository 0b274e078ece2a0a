/*
 * Shows the active trains of a layout editor model in a single-choice list, with each consist's
 * lead followed by its other locomotives. setModel moves three listeners from the old model's
 * registry, layout and filter set to the new one, then rebuilds the list. onStop passes null,
 * which detaches them and clears the list. Events either rebuild the whole list or redraw only the
 * visible rows of the affected trains, and both kinds of work are posted to the main thread.
 * onCreate must run before setModel, because it creates the adapter and the listeners that
 * setModel uses.
 */
package app.map.fragment;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.event.listener.BlockListener;
import app.event.listener.BlockListenerAdapter;
import app.event.listener.LocomotiveObserver;
import app.event.listener.SignalEventAdapter;
import app.event.listener.TrainEventListener;
import app.event.listener.TrainVisitor;
import app.layout.model2.BlockProperty;
import app.layout.model2.BlockReservation;
import app.layout.model2.EntryFactory;
import app.layout.model2.LayoutEditor;
import app.layout.model2.Locomotive4;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.PropertyKey4;
import app.layout.model2.RollingStock;
import app.layout.model2.SignalFactory2;
import app.layout.model2.Train;
import app.layout.model2.Train2;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainBlockManager;
import app.layout.model2.TrainSequence;
import app.main.layout.ui.adapter.Callback;
import app.signal.LocomotiveRef;
import app.thread.MainThread;
import app.ui.list.DefaultLocationAdapter;

public final class ItemListFragment extends ListFragment {

  private LayoutEditor model;
  private Callback<Train> selectionCallback;
  private DefaultLocationAdapter adapter;
  private LocomotiveObserver itemListener;
  private TrainVisitor nodeListener;
  private BlockListener collectionListener;

  /**
   * Redraws the row of every locomotive in the consist; refreshItemView skips any that are not on
   * screen.
   */
  private void refreshChildren(Train2 trainSet) {
    for (LocomotiveRef reference : trainSet.getLocomotives()) {
      refreshItemView(reference.getLocomotive());
    }
  }

  /**
   * Passing null detaches all three listeners and clears the adapter, so no event reaches the list
   * while the fragment is stopped.
   */
  @Override public void onStop() {
    setModel(null);
    super.onStop();
  }

  /**
   * Must register the same three listener objects on the same three sources that detachListeners
   * removes them from, or stale listeners would stay registered.
   */
  private void attachListeners(LayoutEditor model) {
    model.getRegistry().addListener(itemListener);
    model.getLayout().addListener(nodeListener);
    model.getFilterSet().addListener(collectionListener);
  }

  private void createListeners() {
    // For registry events, additions, removals and generic changes rebuild the whole list. A name,
    // description or image change only redraws that train's row. Any other property change
    // rebuilds the list only when property.isActive() is true.
    this.itemListener = new TrainEventListener() {

      @Override public void onChanged(EntryFactory entry) {
        scheduleRefresh();
      }

      @Override public void onAdded(EntryFactory entry, Train item) {
        scheduleRefresh();
      }

      @Override public void onRemoved(EntryFactory entry, Train item) {
        scheduleRefresh();
      }

      @Override public void onDefinitionChanged(
          EntryFactory entry, Train item, LocomotiveProperty property, Object value) {
        if (property == LocomotiveProperty.NAME || property == LocomotiveProperty.DESCRIPTION
            || property == LocomotiveProperty.IMAGE) {
          MainThread.runOnMain(() -> refreshItem(item));
        } else if (property.isActive()) {
          scheduleRefresh();
        }
      }

      final void scheduleRefresh() {
        MainThread.runOnMain(ItemListFragment.this::refreshList);
      }

      private void refreshItem(Train item) {
        refreshItemView(item);
      }
    };

    // For layout events about a node, the rows of its consist's locomotives are redrawn. A
    // COMPOSITION change rebuilds the list instead, since the lead-and-follower grouping may have
    // changed.
    this.nodeListener = new SignalEventAdapter() {

      @Override public void trainAdded(SignalFactory2 factory, RollingStock node) {
        refreshNode(node);
      }

      @Override public void trainRemoved(SignalFactory2 factory, RollingStock node) {
        refreshNode(node);
      }

      @Override public void routeStateChanged(SignalFactory2 factory, RollingStock node) {
        refreshNode(node);
      }

      @Override public void definitionChanged(
          SignalFactory2 factory, RollingStock node, PropertyKey4 property, Object value) {
        if (property == PropertyKey4.COMPOSITION) {
          scheduleRefresh();
        }
      }

      @Override public void blocksChanged(
          SignalFactory2 factory, RollingStock node, BlockReservation reservation,
          boolean removed) {
        // Redraws only when the reservation is removed, or when its control differs from the
        // consist's current control.
        if (removed || (node.getConsist().getControl() != reservation.getControl())) {
          refreshNode(node);
        }
      }

      final void scheduleRefresh() {
        MainThread.runOnMain(ItemListFragment.this::refreshList);
      }
    };

    // For filter-set events, an ACTIVE change or a booster change on a locomotive redraws every
    // train assigned in its sequence. blockStateChanged does the same, rereading
    // locomotive.getSequence() rather than using its sequence argument.
    this.collectionListener = new BlockListenerAdapter() {

      @Override public void blockDefinitionChanged(
          TrainBlockManager manager, Locomotive4 locomotive, BlockProperty property, Object value) {
        if (property == BlockProperty.ACTIVE) {
          refreshLocomotives(locomotive);
        }
      }

      @Override public void boosterStateChanged(
          TrainBlockManager manager, Locomotive4 locomotive) {
        refreshLocomotives(locomotive);
      }

      @Override public void blockStateChanged(
          TrainBlockManager manager, Locomotive4 locomotive, TrainSequence sequence) {
        TrainSequence assignments = locomotive.getSequence();
        int count = assignments.size();
        for (int i = 0; i < count; i++) {
          TrainAssignment assignment = assignments.trainAt(i);
          refreshNode(assignment.getTrain());
        }
      }

      private void refreshLocomotives(Locomotive4 locomotive) {
        TrainSequence assignments = locomotive.getSequence();
        int count = assignments.size();
        for (int i = 0; i < count; i++) {
          TrainAssignment train = assignments.trainAt(i);
          refreshNode(train.getTrain());
        }
      }
    };
  }

  /**
   * Trains without a node are listed alone. A train on a node is listed only if it leads its
   * consist, and is then followed by the consist's other locomotives in order. Inactive items are
   * skipped, but followers are added whether or not they are active. Example: registry order B, A,
   * where A leads consist [A, B], gives B skipped, then A and B.
   */
  private ImmutableList<Train> buildItemList() {
    ListDeque<Train> trains = ListDeque.empty();
    LayoutEditor model = this.model;
    for (Train item : model.getRegistry()) {
      if (!item.isActive()) continue;
      RollingStock node = item.getTrain();
      if (node == null) {
        trains.add(item);
        continue;
      }
      Train2 trainSet = node.getRoute();
      if (trainSet.getLeadLocomotive() == item) {
        trains.add(item);
        for (LocomotiveRef reference : trainSet.getLocomotives()) {
          Train other = reference.getLocomotive();
          if (other != item) trains.add(other);
        }
      }
    }
    return ImmutableList.copyOfIndexed(trains);
  }

  /**
   * Must receive the model that attachListeners got; setModel ensures this by detaching before it
   * replaces the field.
   */
  private void detachListeners(LayoutEditor model) {
    model.getRegistry().removeListener(itemListener);
    model.getLayout().removeListener(nodeListener);
    model.getFilterSet().removeListener(collectionListener);
  }

  @Override public void onCreate(Bundle arg) {
    super.onCreate(arg);
    this.adapter = new DefaultLocationAdapter();
    createListeners();
  }

  public Train getFirstVisibleItem() {
    int position = getListView().getFirstVisiblePosition();
    return (position >= 0) ? adapter.getItem(position) : null;
  }

  /**
   * onStop has already run setModel(null) by this point, so the listeners being dropped here are
   * no longer registered anywhere.
   */
  @Override public void onDestroyView() {
    adapter = null;
    itemListener = null;
    nodeListener = null;
    collectionListener = null;
    super.onDestroyView();
  }

  /**
   * Checks the clicked row as the single choice, then passes its train to the callback if one is
   * set.
   */
  final void onItemClicked(AdapterView<?> list, View view, int position, long id) {
    Train target = adapter.getItem(position);
    getListView().setItemChecked(position, true);
    if (selectionCallback != null) {
      selectionCallback.accept(target);
    }
  }

  /**
   * Rebinds one row in place instead of rebuilding the list, searching only the visible window.
   * Example: first visible 10 and last 14 give itemCount 5; a train found at position 12 maps to
   * child index 2, and that child's existing view is handed to adapter.getView.
   */
  final void refreshItemView(Train train) {
    ListView list = getListView();
    if (list == null) return;
    int firstPosition = list.getFirstVisiblePosition();
    int itemCount = list.getLastVisiblePosition() - firstPosition + 1;
    // This count is zero or less when no rows are laid out.
    if (itemCount <= 0) return;
    int itemPosition = adapter.indexOfRange(train, firstPosition, itemCount);
    if (itemPosition >= 0) {
      View itemView = list.getChildAt(itemPosition - firstPosition);
      adapter.getView(itemPosition, itemView, list);
    }
  }

  /**
   * Consists with no locomotives are skipped. Otherwise the row refresh is posted so that list
   * views are only touched on the main thread.
   */
  final void refreshNode(RollingStock node) {
    Train2 trainSet = node.getRoute();
    if (trainSet.getLocomotiveCount() > 0) {
      MainThread.runOnMain(() -> refreshChildren(trainSet));
    }
  }

  /**
   * The listeners post this to the main thread; with no model it empties the list.
   */
  public final void refreshList() {
    if (this.model != null) {
      adapter.setItems(buildItemList());
    } else adapter.clear();
  }

  /**
   * Scrolls to and checks the train's row without calling the selection callback. A train that is
   * not in the list is ignored.
   */
  public void selectItem(Train train) {
    int position = adapter.indexOf(train);
    if (position >= 0) {
      ListView list = getListView();
      if (list != null) {
        list.setSelection(position);
        list.setItemChecked(position, true);
      }
    }
  }

  /**
   * The same model is a no-op. Otherwise it detaches from the old model, attaches to the new one,
   * then rebuilds; null leaves the list empty.
   */
  public void setModel(LayoutEditor model) {
    if (this.model == model) return;
    if (this.model != null) detachListeners(this.model);
    this.model = model;
    if (model != null) attachListeners(model);
    refreshList();
  }

  public void setSelectionCallback(Callback<Train> selectionCallback) {
    this.selectionCallback = selectionCallback;
  }

  @Override public void onActivityCreated(Bundle arg) {
    super.onActivityCreated(arg);
    ListView listView = getListView();
    // Single choice mode keeps at most one row checked, for both onItemClicked and selectItem.
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setOnItemClickListener(this::onItemClicked);
    setListAdapter(adapter);
  }
}
