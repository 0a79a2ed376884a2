/*
 * Screen that shows the restore layout with an up arrow; leaving it by back or by the home item
 * changes the migration status "import_completed" to "restored" and finishes, while any other
 * status is left unchanged.
 */
package fi.dorvolix.silvalogis.migration;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.ui.welcome.MigrateFragment;

public class RestoreLegacyDbActivity extends AppCompatActivity
    implements MigrateFragment.ButtonTextListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    setContentView(R.layout.activity_restore_legacy_db);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    // The status update runs after the default back handling has been done.
    markRestoredAndFinish();
  }

  private void markRestoredAndFinish() {
    // The constant is on the left so a null stored status simply fails the comparison.
    if ("import_completed".equals(AppPreferences.getMigrationStatus(this))) {
      AppPreferences.setMigrationStatus(this, "restored");
    }

    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The item is still passed to the superclass after this handling.
      markRestoredAndFinish();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void setButtonText(String text) {
  }
}
