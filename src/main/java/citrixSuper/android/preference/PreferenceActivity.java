/*
 * The framework calls only onX, and the work sits in ctx_onX, so a subclass's override of ctx_onX
 * replaces the framework step unless it calls super.ctx_onX. For lifecycle callbacks such as
 * onCreate, onStart, onResume, onPause, onStop and onDestroy, omitting that call makes the
 * activity throw SuperNotCalledException. Overriding onX itself in a subclass skips its ctx_onX
 * entirely.
 */
package citrixSuper.android.preference;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

/**
 * Stands between the app's activities and android.preference.PreferenceActivity. Each framework callback onX
 * calls ctx_onX, which subclasses override (calling super.ctx_onX); the ctx_onX defaults call the
 * framework's onX.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

    /**
     * The preference activity's own setup in the framework onCreate runs only if the ctx_ chain
     * reaches the default below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ctx_onCreate(savedInstanceState);
    }

    protected void ctx_onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        ctx_onStart();
    }

    protected void ctx_onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        ctx_onRestart();
    }

    protected void ctx_onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        ctx_onResume();
    }

    protected void ctx_onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        ctx_onPause();
    }

    protected void ctx_onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        ctx_onStop();
    }

    protected void ctx_onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ctx_onDestroy();
    }

    protected void ctx_onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ctx_onNewIntent(intent);
    }

    protected void ctx_onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * requestCode matches the value passed to startActivityForResult, resultCode is RESULT_OK,
     * RESULT_CANCELED or a custom code, and data can be null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ctx_onActivityResult(requestCode, resultCode, data);
    }

    protected void ctx_onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * State written to outState comes back to ctx_onRestoreInstanceState and ctx_onCreate after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ctx_onSaveInstanceState(outState);
    }

    protected void ctx_onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        ctx_onRestoreInstanceState(savedInstanceState);
    }

    protected void ctx_onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        ctx_onBackPressed();
    }

    public void ctx_onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The options menu appears only when this returns true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return ctx_onCreateOptionsMenu(menu);
    }

    public boolean ctx_onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A true result consumes the key event so it is not dispatched further.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return ctx_onKeyDown(keyCode, event);
    }

    public boolean ctx_onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onContentChanged() {
        ctx_onContentChanged();
    }

    public void ctx_onContentChanged() {
        super.onContentChanged();
    }

    /**
     * Any call to finish on this activity passes through ctx_finish, so an override can act before
     * the activity closes, or keep it open by not calling super.ctx_finish.
     */
    @Override
    public void finish() {
        ctx_finish();
    }

    public void ctx_finish() {
        super.finish();
    }
}
