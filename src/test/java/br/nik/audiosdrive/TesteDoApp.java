/*
 * Serves as the base for the UI and rule tests. Before each test it creates a temporary phone
 * audio folder and a Drive folder named Audios do Celular and hands both to host.preparar.
 * Subclasses then use its helpers to seed files, open the screen with taps, and read views and
 * preferences.
 */
package br.nik.audiosdrive;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import br.nik.audiosdrive.stubs.Iniciar;

/** Base dos testes: o celular (pasta de áudios), a pasta do Drive e o início do app. */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteDoApp {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected File audios, drive;
    protected final Iniciar host = new Iniciar();
    protected MainActivity tela;

    @Before
    public void prepararCelular() throws Exception {
        audios = temp.newFolder("audios");
        drive = temp.newFolder("Audios do Celular");
        host.preparar(audios, drive);
    }

    /** Grava um áudio de {@code bytes} bytes, modificado há {@code minutos} minutos. */
    protected File audio(String caminho, int bytes, int minutos) throws Exception {
        File f = new File(audios, caminho);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[bytes]);
        // More minutes means an older file; the product is taken as a long before subtracting.
        f.setLastModified(System.currentTimeMillis() - minutos * 60_000L);
        return f;
    }

    protected MainActivity abrir(String... toques) throws Exception {
        // Keeps the activity in tela so texto reads from it; tests that recreate the activity must
        // assign tela again.
        tela = host.abrir();
        for (String t : toques) host.tocar(t);
        return tela;
    }

    protected String texto(int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    protected Prefs prefs() {
        return new Prefs(RuntimeEnvironment.getApplication());
    }
}
