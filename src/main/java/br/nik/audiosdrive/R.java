package br.nik.audiosdrive;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165277;
        private drawable() {}
    }

    public static final class color {
        public static int azul = 2131034141;
        public static int azul_escuro = 2131034142;
        public static int fundo = 2131034165;
        public static int icone_fundo = 2131034168;
        public static int texto = 2131034203;
        public static int texto_suave = 2131034204;
        public static int verde_ok = 2131034207;
        private color() {}
    }

    public static final class id {
        public static int btnAtualizar = 2131230785;
        public static int btnConferir = 2131230786;
        public static int btnDesbloquear = 2131230787;
        public static int btnDestino = 2131230788;
        public static int btnEnviar = 2131230789;
        public static int btnLimparSelecao = 2131230790;
        public static int btnLixeira = 2131230791;
        public static int btnPermissao = 2131230792;
        public static int btnSelecionarEnviados = 2131230793;
        public static int btnSelecionarTodos = 2131230794;
        public static int chkAudio = 2131230799;
        public static int edtChave = 2131230812;
        public static int listaAudios = 2131230832;
        public static int progresso = 2131230847;
        public static int secaoDesbloqueio = 2131230866;
        public static int swAgendamento = 2131230880;
        public static int swTodos = 2131230881;
        public static int txtCodigoAparelho = 2131230906;
        public static int txtDestino = 2131230907;
        public static int txtDetalhes = 2131230908;
        public static int txtEstado = 2131230909;
        public static int txtFiltro = 2131230910;
        public static int txtLog = 2131230911;
        public static int txtNome = 2131230912;
        public static int txtPermissao = 2131230913;
        public static int txtResumo = 2131230914;
        public static int txtTeste = 2131230915;
        public static int txtVazio = 2131230916;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int footer_main = 2131427358;
        public static int header_main = 2131427359;
        public static int item_audio = 2131427362;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        private string() {}
    }

    public static final class style {
        public static int Theme_AudiosParaDrive = 2131624202;
        private style() {}
    }
}
