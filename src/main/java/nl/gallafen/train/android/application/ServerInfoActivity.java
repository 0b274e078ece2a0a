package nl.gallafen.train.android.application;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

import app.collect.immutable.PlatformInfo;
import app.collect.immutable.VmInfo;
import app.net.BuildInfo;
import app.main.layout.connection.ConnectionManager;

import java.time.LocalDate;

import nl.gallafen.android.application50.R;

/**
 * Activity for information about the underlying server
 */
public final class ServerInfoActivity extends TrainServiceActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_info);
        setupActionBar(true);
    }

    /**
     * Returning true makes the info menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.info, menu);
        return true;
    }

    /**
     * Views are filled only when the server supplies build info; otherwise they keep their layout
     * contents.
     */
    @Override
    public void onServiceReady(final ConnectionManager client) {
        var info = client.getTool().getBuildInfo();
        if (info != null) {
            Log.i("ServerInfoActivity", "setServerInfo");
            showServerInfo(info);
        }
    }

    /**
     * Show the build information of the server
     * @param info02 Server information
     */
    public void showServerInfo(final BuildInfo info02) {
        TextView textView;
        final var server = (TextView) findViewById(R.id.name);
        final var versionNr = (TextView) findViewById(R.id.version);
        final var dateFrame = (TextView) findViewById(R.id.build);
        final LocalDate date = info02.getDate();
        final var sb = new StringBuilder();
        // The version line is the codename, a space, then the text appendWithBuild writes for the
        // version.
        sb.append(info02.getCodename()).append(' ');
        info02.getVersion().appendWithBuild(sb);
        server.setText(info02.getName());
        versionNr.setText(sb.toString());
        dateFrame.setText(date.toString());

        final PlatformInfo os = info02.getOs();
        textView = (TextView) findViewById(R.id.os);
        textView.setText(os.displayName());

        final VmInfo arch = info02.getArch();
        textView = (TextView) findViewById(R.id.pl);
        textView.setText(arch.getName());

        // Copyright display
        final var now = LocalDate.now();
        // The year comes from the device clock at display time, not from the build date.
        textView = (TextView) findViewById(R.id.copyright);
        textView.setText(getString(R.string.copyright, now.getYear()));
    }
}
