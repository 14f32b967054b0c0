// Stand-in for the carrier's delivery server (POST /entrega/controllers/entregaReq.php): it checks the login, finds
// the CT-e by key, else by branch and number, in stubs/cadastro.txt and records each delivery in memory.
// It answers over HTTPS with the key in stubs/entrega.p12. Run: java stubs/EntregaServer.java 443 (see README).
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EntregaServer {

    public static HttpServer start(int port) throws Exception {
        List<String> cadastro = Files.readAllLines(Paths.get("stubs/cadastro.txt"));
        Set<String> entregues = ConcurrentHashMap.newKeySet();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        char[] senha = "entrega".toCharArray();
        KeyManagerFactory chaves = KeyManagerFactory.getInstance("PKIX");
        chaves.init(KeyStore.getInstance(new File("stubs/entrega.p12"), senha), senha);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(chaves.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/entrega/controllers/entregaReq.php", troca -> {
            Map<String, String> form = new HashMap<>();
            for (String campo : new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nomeValor = URLDecoder.decode(campo, StandardCharsets.UTF_8).split("=", 2);
                form.put(nomeValor[0], nomeValor.length > 1 ? nomeValor[1] : "");
            }
            String chave = form.get("edChave");
            String[] cte = null;
            for (String linha : cadastro) {
                String[] c = linha.split(";");
                if (c[0].equals("cte") && (chave.isEmpty() ? c[1].equals(form.get("edFilial")) && c[2].equals(form.get("edCTe")) : c[3].equals(chave))) cte = c;
            }
            String status = "erro", mensagem;
            if (!cadastro.contains("usuario;" + form.get("part") + ";" + form.get("edCodUsuario") + ";" + form.get("edSenha"))) {
                mensagem = "Usuário ou senha incorretos.";
            } else if (cte == null) {
                mensagem = "CT-e não encontrado.";
            } else if (!entregues.add(cte[3])) {
                mensagem = "Entrega do CT-e " + cte[2] + " já registrada.";
            } else {
                status = "sucesso";
                mensagem = "Entrega do CT-e " + cte[2] + " da filial " + cte[1] + " registrada.";
                System.out.println("Entrega: filial " + cte[1] + ", CT-e " + cte[2] + ", usuário " + form.get("edCodUsuario"));
            }
            byte[] resposta = ("{\"status\":\"" + status + "\",\"mensagem\":\"" + mensagem + "\"}").getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            troca.sendResponseHeaders(200, resposta.length);
            troca.getResponseBody().write(resposta);
            troca.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("Delivery server stand-in on 127.0.0.1:" + args[0]);
    }
}
