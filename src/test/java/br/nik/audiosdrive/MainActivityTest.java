/*
 * Builds MainActivity directly with Robolectric, without the shared base class or any seeded
 * folders, and checks the startup screen: the trial banner, the device code label, that every main
 * button exists, and the send button's caption.
 */
package br.nik.audiosdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void abreATelaComOTesteOCodigoEOsBotoes() {
        MainActivity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        String teste = ((TextView) tela.findViewById(R.id.txtTeste)).getText().toString();
        // A new app with no stored trial start is expected to show all 7 days left.
        assertTrue(teste, teste.startsWith("Teste gratuito: restam 7 dias"));
        String codigo = ((TextView) tela.findViewById(R.id.txtCodigoAparelho)).getText().toString();
        assertTrue(codigo, codigo.startsWith("Código deste aparelho: "));
        int[] botoes = {R.id.btnPermissao, R.id.btnDestino, R.id.btnAtualizar, R.id.btnConferir,
                R.id.btnSelecionarEnviados, R.id.btnSelecionarTodos, R.id.btnLimparSelecao,
                R.id.btnEnviar, R.id.btnLixeira, R.id.btnDesbloquear};
        for (int id : botoes) assertNotNull(tela.findViewById(id));
        assertEquals("Enviar agora os selecionados",
                ((TextView) tela.findViewById(R.id.btnEnviar)).getText().toString());
    }
}
