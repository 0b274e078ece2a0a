package nl.gallafen.train.android.application;

import a.a.a.a.q;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import app.collect.immutable.ImmutableList;
import app.thread.MainThread;
import app.board.item.AbstractBoardObserver;
import app.board.item.Board;
import app.board.item.MapListener;
import app.board.item.Model;
import app.diagram.view.Drawing;
import app.diagram.view.ItemLayer;
import app.main.layout.connection.ConnectionManager;
import app.layout.model2.LayoutEditor;
import app.layout.model2.TrackSection;
import app.map.fragment.ModelFragment;
import app.map.layer.MainThreadLayer;
import app.map.layer.SelectionFilter;

import nl.gallafen.android.application50.R;
import nl.gallafen.train.android.view.BoardPager;
import nl.gallafen.train.android.view.BoardStrip;

/**
 * Displays a layout board.
 */
public final class SwitchboardActivity extends TrainServiceActivity {

    /** Switch board boards manager */
    private BoardPager boardPager;

    /** Board selection boardStrip */
    private BoardStrip boardStrip;

    /** Board we are showing */
    private volatile Model board;

    /** Board events for this board */
    private final MapListener boardListener = new AbstractBoardObserver() {

        /**
         * Show the boards of the given model
         * @param board0 Layout board
         */
        private void refreshBoards(final Model board0) {
            showBoards(board0);
        }

        // Posted to MainThread because the refresh replaces the pager adapter and changes view
        // visibility.
        @Override
        public void setListener(final Model board) {
            // Refresh display with infrastructure boards
            MainThread.post(() -> refreshBoards(board));
        }

    };

    /**
     * Switch board boards manager
     */
    final class BoardPagerAdapter extends q implements SelectionFilter {

        /** Maps N elements to M boards */
        private final ImmutableList<Board> boards;

        /**
         * Construct maps manager.
         *
         * @param fm     fragment manager
         * @param boards0 model boards
         */
        public BoardPagerAdapter(final FragmentManager fm, final ImmutableList<Board> boards0) {
            super(fm);
            // A null list is treated as empty, so the adapter reports zero boards instead of
            // failing.
            boards = boards0 == null ? ImmutableList.empty() : boards0;
        }

        private ItemLayer createRenderer(final Drawing parent) {
            return new MainThreadLayer(parent, getTrainService());
        }

        @Override
        public int f() {
            return boards.size();
        }

        @Override
        public CharSequence h(final int position) {
            return boards.get(position).getTitle();
        }

        @Override
        public Fragment v(final int position) {
            // Positions past the end give null instead of an index error. Each call builds a new
            // Drawing and ModelFragment for the board.
            if (position >= boards.size()) {
                return null;
            }
            final var board = boards.get(position);
            final var map = new Drawing(board, this::createRenderer);

            // Create a new fragment for to show guide map
            final var frag = new ModelFragment();
            frag.setModelAndSelector(map, this);

            return frag;
        }

        /**
         * Returns true and switches the pager when the section is found on a board other than the
         * current one. The first match in list order wins; with three boards, current index 0, and
         * the section on boards 0 and 2, board 2 is selected. Returns false for a null section or
         * fewer than two boards.
         */
        @Override
        public boolean test(final TrackSection model) {
            if (model != null && boards.size() > 1) {
                final int index = getCurrentBoardIndex();

                int i = 0;
                for (final var board : boards) {
                    if (i != index) {
                        final var info = board.findItemFor(model);
                        if (info != null) {
                            selectBoard(i);
                            return true;
                        }
                    }
                    i++;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board);

        boardPager = (BoardPager) findViewById(R.id.board_pager);
        boardStrip = (BoardStrip) findViewById(R.id.board_strip);
        // Start with an empty adapter so the pager has one before the service delivers boards.
        boardPager.setAdapter(createAdapter(ImmutableList.empty()));

        // Show the Up button in the action bar.
        setupActionBar(true);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.board, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Read the volatile field once so the null check and the removal use the same model.
        final var current = board;
        if (current != null) {
            current.removeListener(boardListener);
        }
        super.onDestroy();
    }

    @Override
    public void onServiceReady(final ConnectionManager client) {
        // The listener is added before the field is set and before the first showBoards, so later
        // board changes also refresh the display.
        final var newBoard = client.getModel();
        newBoard.addListener(boardListener);
        board = newBoard;

        showBoards(newBoard);
    }

    private BoardPagerAdapter createAdapter(final ImmutableList<Board> boards) {
        return new BoardPagerAdapter(getFragmentManager(), boards);
    }

    /**
     * Refresh the display, when boards are new
     * @param board Layout board
     */
    public void showBoards(final Model board) {
        // Each refresh replaces the whole adapter. The strip is shown only with two or more
        // boards.
        final var boards = board.getBoards();
        Log.i("SwitchboardActivity", "Board count=" + boards.size());
        boardPager.setAdapter(createAdapter(boards));
        boardStrip.setVisibility(boards.size() > 1 ? View.VISIBLE : View.GONE);
    }

    public void selectBoard(final int index) {
        boardPager.L(index, true);
    }

    /**
     * Get the layout editor of the current board model.
     *
     * @return layout editor
     */
    public LayoutEditor getTrainService() {
        // Valid only after onServiceReady has stored a model.
        return board.getEditor();
    }

    /**
     * Used by the selection test to skip the board already shown.
     */
    public int getCurrentBoardIndex() {
        return boardPager.getCurrentItem();
    }
}
