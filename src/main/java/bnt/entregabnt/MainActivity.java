/*
 * Lets a user enter login data and either a delivery key or a branch and CTe number pair, fills
 * the key by scanning a barcode, and POSTs all of it as form fields to a remote endpoint. onCreate
 * restores the saved login fields from SharedPreferences, asks for network and camera permissions,
 * and wires three buttons: scan, send and clear. Sending first checks connectivity and the
 * required fields, then post() queues a Volley request whose JSON reply sets the response text and
 * colour and, on success, clears the delivery fields. Login fields are written back to the same
 * preferences file on every pause and stop.
 */
package bnt.entregabnt;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private Button buttonScan;
    private Button btEnviarPost;
    private Button btLimpar;
    private EditText edPart;
    private EditText edCodUsuario;
    private EditText edSenha;
    private EditText edChave;
    private EditText edFilial;
    private EditText edCTe;
    private TextView txtResposta;

    /**
     * Launches the external ZXing scan activity; its result comes back through onActivityResult.
     */
    private IntentIntegrator qrScan;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Created by post() on the first send and stopped in onDestroy; stays null if nothing was ever
     * sent.
     */
    private RequestQueue queue;

    Integer REQUEST_CODE_PERMISSION = 222;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        buttonScan = findViewById(R.id.buttonScan);
        btEnviarPost = findViewById(R.id.btEnviarPost);
        btLimpar = findViewById(R.id.btLimpar);
        qrScan = new IntentIntegrator(this);
        edPart = findViewById(R.id.edPart);
        edCodUsuario = findViewById(R.id.edCodUsuario);
        edSenha = findViewById(R.id.edSenha);
        edChave = findViewById(R.id.edChave);
        edFilial = findViewById(R.id.edFilial);
        edCTe = findViewById(R.id.edCTe);
        txtResposta = findViewById(R.id.txtResposta);

        // Runs before any listener can read the login fields, and sets the sharedPreferences field
        // that deletarSharedPreferences depends on.
        recuperarSharedPreferences();

        // Each missing permission triggers a request for the full set of three, all with request
        // code 0.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA}, 0);
        }
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA}, 0);
        }
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA}, 0);
        }

        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrScan.initiateScan();
            }
        });

        btEnviarPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first, so an offline device never reaches field
                // validation.
                if(!isInternetConected(getApplicationContext())){
                    Toast.makeText(getApplicationContext(), "Sem conexão com a internet.", Toast.LENGTH_LONG).show();
                }else {
                    // Login fields are validated before delivery fields, so a blank password gives
                    // the login message even when the key is also blank.
                    if(edPart.getText().toString().equals("") ||
                            edCodUsuario.getText().toString().equals("") ||
                            edSenha.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), "Dados de login incorretos.", Toast.LENGTH_LONG).show();
                    }else{
                        // A delivery is identified by the key alone or by branch plus CTe
                        // together: key empty, branch "1" and CTe empty shows this message, while
                        // key "123" with both others empty passes.
                        if(edChave.getText().toString().equals("") &&
                                (edFilial.getText().toString().equals("") || edCTe.getText().toString().equals(""))){
                            Toast.makeText(getApplicationContext(), "Preencher filial e cte ou leia o código de barras.", Toast.LENGTH_LONG).show();
                        }else {
                            // Shown before the asynchronous request starts; the response or error
                            // callback later replaces or leaves it.
                            txtResposta.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                            txtResposta.setText("Enviando... ");
                            post();
                        }
                    }
                }
            }
        });

        btLimpar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                limparCampos();
            }
        });
    }

    /**
     * Clears the delivery fields and the server reply; login fields are kept.
     */
    public void limparCampos(){

        edChave.setText("");
        edFilial.setText("");
        edCTe.setText("");
        txtResposta.setText("");
    }

    /**
     * Used after a successful send, so the server's message stays visible while the delivery
     * fields are emptied.
     */
    public void limparCamposEntrada(){
        edChave.setText("");
        edFilial.setText("");
        edCTe.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns null for request codes not issued by the scanner, which are passed on to the
        // superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null){

            String codigo;
            // Contents are null when the scan returns no text, for example when the user backs out
            // of the scanner.
            if(result.getContents()==null){
                Toast.makeText(this, "Nenhuma chave lida.", Toast.LENGTH_LONG).show();
            }else{
                try{
                    JSONObject obj = new JSONObject(result.getContents());
                }
                catch (JSONException e){
                    e.printStackTrace();

                    // Only contents that fail to parse as a JSON object reach this point; every
                    // non-digit is removed, so "AB-12 34" puts "1234" in the key field while the
                    // toast shows the raw text.
                    codigo = result.getContents().replaceAll("[^0-9]","");

                    edChave.setText(codigo);
                    Toast.makeText(this, result.getContents(), Toast.LENGTH_LONG).show();
                }
            }

        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved in both onPause and onStop so login values typed just before leaving the screen
        // are kept.
        salvarSharedPreferences();
    }

    @Override
    protected void onStop() {
        super.onStop();

        salvarSharedPreferences();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(queue != null){
            queue.stop();
        }
    }

    /**
     * Builds and queues a form-encoded POST; Volley delivers both listeners on the main thread, so
     * they update views directly.
     */
    public void post(){

        StringRequest request = new StringRequest(Request.Method.POST, "https://delivery-server.example/entrega/controllers/entregaReq.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Strips a byte-order mark and wraps the reply in brackets so one object
                        // or several comma-separated objects parse as an array: a reply of
                        // {"status":"Sucesso","mensagem":"ok"} becomes a one-element array.
                        String objJSON = "["+response.trim().replace("\uFEFF", "")+"]";

                        JSONObject obj = null;
                        JSONArray arrJSON = null;
                        String status = "";
                        String mensagem = "";

                        try {
                            arrJSON = new JSONArray(objJSON);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Erro: " + e.toString(), Toast.LENGTH_LONG).show();
                            // On a parse failure the "Enviando..." text stays in place and only
                            // the toast reports the error.
                            return;
                        }

                        try {
                            // Each object overwrites the text and colour, so with several objects
                            // the last one decides what is shown.
                            for (int i = 0; i < arrJSON.length(); i++) {
                                obj = arrJSON.getJSONObject(i);
                                status = obj.getString("status");
                                mensagem = obj.getString("mensagem");

                                txtResposta.setText("Resposta: "+mensagem);
                                // Error colour is the default; the success branch below overrides
                                // it.
                                txtResposta.setTextColor(getResources().getColor(R.color.corMensagemErro));

                                // The status is lowercased before comparing, so "Sucesso" and
                                // "SUCESSO" both count as success.
                                if(status.toLowerCase().equals("sucesso")) {
                                    limparCamposEntrada();
                                    txtResposta.setTextColor(getResources().getColor(R.color.corMensagemSucesso));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Erro: " + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures land here; the response text keeps showing
                        // "Enviando...".
                        Toast.makeText(getApplicationContext(), "Erro: " + error.toString(), Toast.LENGTH_LONG).show();
                        Log.d("Erro: ", error.toString());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("part", edPart.getText().toString().toUpperCase());
                params.put("edCodUsuario", edCodUsuario.getText().toString().toLowerCase());
                params.put("edSenha", edSenha.getText().toString());
                params.put("edChave", edChave.getText().toString());
                params.put("edFilial", edFilial.getText().toString());
                params.put("edCTe", edCTe.getText().toString());
                return params;
            }
        };

        // One queue is reused for every later send in this activity.
        if(queue == null){
            queue = Volley.newRequestQueue(this);
        }
        queue.add(request);
    }

    /**
     * Uses the field set by recuperarSharedPreferences, so it must run after onCreate; commit
     * writes synchronously.
     */
    public void deletarSharedPreferences(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    public void salvarSharedPreferences(){

        // Same file name as recuperarSharedPreferences, so saved values are what the next onCreate
        // restores.
        SharedPreferences sharedPreferences = getSharedPreferences("bnt.entregabnt.myprofile", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Each apply writes the edits accumulated so far on this editor, so after the third call
        // all three keys are stored.
        editor.putString("pref_edPart", edPart.getText().toString().toUpperCase()).apply();
        editor.putString("pref_edCodUsuario", edCodUsuario.getText().toString().toLowerCase()).apply();
        editor.putString("pref_edSenha", edSenha.getText().toString()).apply();
    }

    public void recuperarSharedPreferences() {

        sharedPreferences = getSharedPreferences("bnt.entregabnt.myprofile", MODE_PRIVATE);

        // Empty-string defaults mean a first run shows blank login fields.
        edPart.setText(sharedPreferences.getString("pref_edPart", ""));
        edCodUsuario.setText(sharedPreferences.getString("pref_edCodUsuario", ""));
        edSenha.setText(sharedPreferences.getString("pref_edSenha", ""));
    }

    /**
     * Returns true only when the Wi-Fi or mobile network reports connected; any other transport,
     * or a missing ConnectivityManager, yields false.
     */
    public static boolean isInternetConected(Context context){

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(conn != null){

            NetworkInfo infoNet = conn.getActiveNetworkInfo();
            NetworkInfo infoWifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo infoMobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // check connection Wi-Fi
            if( infoWifi != null && infoWifi.isConnected() ){
                return true;
            }
            // check mobile data connection
            else if (infoMobile != null && infoMobile.isConnected() ) {
                return true;
            }
        }
        return false;
    }
}
