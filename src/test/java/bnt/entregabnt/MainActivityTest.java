/*
 * Robolectric tests that drive MainActivity only through its views, found by resource id name,
 * covering login restore and save, the permission request, scan results, clearing, the checks
 * before sending, and a full post to the local HTTPS stub. The helpers share one pattern: type
 * texts into views, click, then run the main looper until a condition holds. The server test
 * starts EntregaServer on port 443 before the activity and stops it in a finally block.
 */
package bnt.entregabnt;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.EntregaServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tests write and read keys named "pref_" plus the view id in this preferences file, the same
     * one the login fields are expected to be restored from.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("bnt.entregabnt.myprofile", Context.MODE_PRIVATE);
    }

    /**
     * setup() runs the activity through create, start, resume and visible, so work done at
     * creation, such as restoring fields or requesting permissions, has already happened when this
     * returns.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The id is resolved by name at runtime, and the generic findViewById result is used as a
     * TextView, so each name passed here must denote a TextView or one of its subclasses such as
     * EditText.
     */
    private TextView view(Activity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    /** The texts of the named views, joined by spaces. */
    private String text(Activity a, String... ids) {
        // Each text gets a leading space, and substring(1) drops only the first one, so empty
        // fields leave runs of spaces: "BNT" followed by four empty fields gives "BNT    ".
        // Calling this with no ids throws, because substring(1) on an empty builder is out of
        // range.
        StringBuilder texts = new StringBuilder();
        for (String id : ids) texts.append(" ").append(view(a, id).getText());
        return texts.substring(1);
    }

    private void type(Activity a, String... idsAndTexts) {
        // Arguments are read as id, text pairs; an odd count makes the last idsAndTexts[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < idsAndTexts.length; i += 2) view(a, idsAndTexts[i]).setText(idsAndTexts[i + 1]);
    }

    /**
     * The first idle() runs main-thread work posted by the click. The loop then waits for
     * background work, up to 200 polls of 50 ms (10 seconds), idling after each sleep so posted
     * results reach the views. It ends silently on timeout, leaving the following assertion to
     * fail; a supplier of () -> true means exactly one idle and no sleep.
     */
    private void click(Activity a, String id, BooleanSupplier done) throws InterruptedException {
        view(a, id).performClick();
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void startShowsSavedLoginAndAsksForPermissionsNotGranted() {
        prefs().edit().putString("pref_edPart", "BNT").putString("pref_edCodUsuario", "motorista").putString("pref_edSenha", "1234").commit();
        MainActivity a = start();
        assertEquals("BNT motorista 1234", text(a, "edPart", "edCodUsuario", "edSenha"));
        // Compared as lists, so the three permissions must be requested in exactly this order.
        assertEquals(Arrays.asList(INTERNET, ACCESS_NETWORK_STATE, CAMERA), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(INTERNET, ACCESS_NETWORK_STATE, CAMERA);
        // A new activity is started after granting all three, and it must make no request at all.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void pauseSavesLoginForNextStart() {
        // The controller is kept, rather than only the activity, so that pause() can be called on
        // this same instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        type(controller.get(), "edPart", "bnt", "edCodUsuario", "Motorista", "edSenha", "AbC1");
        controller.pause();
        // "bnt" and "Motorista" come back as "BNT" and "motorista", while the password "AbC1"
        // keeps its case.
        assertEquals("BNT motorista AbC1", text(start(), "edPart", "edCodUsuario", "edSenha"));
    }

    @Test
    public void scanPutsDigitsOfReadKeyInKeyField() throws Exception {
        MainActivity a = start();
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        // Registers a resolver for the ZXing SCAN intent, so the package manager reports a scanner
        // app able to handle it.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        // The started intent is recorded synchronously during the click, so a single idle is
        // enough.
        click(a, "buttonScan", () -> true);
        ShadowActivity shadow = shadowOf(a);
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // Only the digits of "CTe 3519-0112" reach the key field ("35190112"), while the toast
        // shows the raw text.
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CTe 3519-0112"));
        assertEquals("35190112", text(a, "edChave"));
        assertEquals("CTe 3519-0112", ShadowToast.getTextOfLatestToast());

        // A cancelled scan with null data must not throw; it only shows the "no key read" toast.
        shadow.receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("Nenhuma chave lida.", ShadowToast.getTextOfLatestToast());

        type(a, "edChave", "");
        // The field is cleared first so the check below can show that a JSON-shaped result is not
        // reduced to its digits, "3519", and leaves the field empty.
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "{\"chave\":\"3519\"}"));
        assertEquals("", text(a, "edChave"));
    }

    @Test
    public void clearEmptiesDeliveryFieldsAndKeepsLogin() throws Exception {
        MainActivity a = start();
        type(a, "edPart", "BNT", "edChave", "3519", "edFilial", "01", "edCTe", "1", "txtResposta", "Resposta: ok");
        click(a, "btLimpar", () -> true);
        // edPart keeps "BNT" while the four delivery fields, including the response text, are
        // emptied.
        assertEquals("BNT    ", text(a, "edPart", "edChave", "edFilial", "edCTe", "txtResposta"));
    }

    @Test
    public void sendChecksConnectionLoginAndDeliveryBeforePosting() throws Exception {
        MainActivity a = start();
        // With every field empty, the login check fails first, before the delivery check.
        click(a, "btEnviarPost", () -> true);
        assertEquals("Dados de login incorretos.", ShadowToast.getTextOfLatestToast());

        type(a, "edPart", "BNT", "edCodUsuario", "motorista", "edSenha", "1234", "edFilial", "01");
        click(a, "btEnviarPost", () -> true);
        // A branch without a CT-e number fails the delivery check.
        assertEquals("Preencher filial e cte ou leia o código de barras.", ShadowToast.getTextOfLatestToast());

        type(a, "edCTe", "123456");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The mobile network is marked disconnected, so sending stops at the connection check and
        // the response text stays empty.
        shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        click(a, "btEnviarPost", () -> true);
        assertEquals("Sem conexão com a internet.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a, "txtResposta"));

        // With no mobile network info at all, a send still leaves the response text empty.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        click(a, "btEnviarPost", () -> true);
        assertEquals("", text(a, "txtResposta"));
    }

    @Test
    public void sendPostsDeliveryAndShowsServerAnswer() throws Exception {
        // The finally block stops the server even when an assertion fails, so the port is released
        // for later runs.
        HttpServer server = EntregaServer.start(443);
        try {
            MainActivity a = start();
            // Polling ends once the response text no longer begins with "Enviando".
            BooleanSupplier answered = () -> !text(a, "txtResposta").startsWith("Enviando");
            // Only the key is given; the branch "01" and number "123456" in the expected answer
            // come from the stub's lookup by key.
            type(a, "edPart", "bnt", "edCodUsuario", "Motorista", "edSenha", "1234", "edChave", "35190112345678000190570010001234561001234565");
            click(a, "btEnviarPost", answered);
            assertEquals("Resposta: Entrega do CT-e 123456 da filial 01 registrada.", text(a, "txtResposta"));
            assertEquals(a.getColor(R.color.corMensagemSucesso), view(a, "txtResposta").getCurrentTextColor());
            // After a successful send the key field is emptied, and the company stays "bnt"
            // exactly as typed.
            assertEquals("bnt ", text(a, "edPart", "edChave"));

            type(a, "edFilial", "02", "edCTe", "654321");
            click(a, "btEnviarPost", answered);
            // After the second success the branch field is emptied as well.
            assertEquals("Resposta: Entrega do CT-e 654321 da filial 02 registrada. ", text(a, "txtResposta", "edFilial"));

            type(a, "edSenha", "4321", "edFilial", "02", "edCTe", "654321");
            click(a, "btEnviarPost", answered);
            // A rejected login keeps the branch and CT-e fields and shows the error colour.
            assertEquals("Resposta: Usuário ou senha incorretos. 02 654321", text(a, "txtResposta", "edFilial", "edCTe"));
            assertEquals(a.getColor(R.color.corMensagemErro), view(a, "txtResposta").getCurrentTextColor());

            server.stop(0);
            // With the server stopped there is no response text to wait for, so polling waits for
            // any toast instead.
            click(a, "btEnviarPost", () -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erro: "));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deletarSharedPreferencesForgetsSavedLogin() {
        prefs().edit().putString("pref_edPart", "BNT").putString("pref_edCodUsuario", "motorista").commit();
        // Called on a started activity, this must remove every key in the file, not only the two
        // login keys written here.
        start().deletarSharedPreferences();
        assertTrue(prefs().getAll().isEmpty());
    }
}
