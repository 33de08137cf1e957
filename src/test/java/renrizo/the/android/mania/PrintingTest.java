package renrizo.the.android.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import renrizo.the.android.mania.network.PrinterServer;
import standin.PrinterStandIn;

/** Printing and the network printer server: the page prints through the bridge on the printer stand-in, in raw mode. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    private static final String MATCH = "{\"sport\":\"Futebol\",\"date\":\"16/12 20:00\",\"championship\":\"Série A\","
            + "\"home\":\"%s\",\"away\":\"%s\",\"odd_market\":\"Vencedor\",\"\":\"%s x %s\",\"odd_value\":\"%s\","
            + "\"status\":\"Aberto\",\"premium\":\"500,00\"}";
    private static final String CARD = "{\"sorteio\":\"%s\",\"dt_sorteio\":\"20/12/2026\",\"cupom\":\"%s\",\"valor\":\"5,00\","
            + "\"numeros\":[{\"numero\":1,\"posicao\":1,\"linha\":1},{\"numero\":2,\"posicao\":2,\"linha\":1},"
            + "{\"numero\":13,\"posicao\":3,\"linha\":1},{\"numero\":44,\"posicao\":4,\"linha\":1},{\"numero\":60,\"posicao\":5,\"linha\":1}]}";
    private static final String CARDS = "[" + String.format(CARD, "101", "A1") + "," + String.format(CARD, "102", "B2") + "]";

    private NoActionBarActivity page;

    @Before
    public void start() {
        page = PrinterSetup.startPage();
    }

    private PrinterStandIn connect() throws Exception {
        PrinterStandIn printer = PrinterSetup.pairPrinter("DPP-250", false);
        page.conectarImpressora(PrinterSetup.MAC);
        PrinterSetup.await(() -> page.impressoraStatus());
        return printer;
    }

    @Test
    public void connectSetsUpThePrinter() throws Exception {
        connect();
        assertEquals("Conectado", page.getConnectError());
        assertEquals("Inicializado", page.getInitError());
    }

    @Test
    public void failedConnectIsReportedAndRetried() throws Exception {
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrinterSetup.MAC)
                    .createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
            page.conectarImpressora(PrinterSetup.MAC);
            PrinterSetup.await(() -> page.getConnectError().startsWith("FAILED to connect"));
            assertFalse(page.impressoraStatus());

            ShadowBluetoothDevice.reset();
            PrinterSetup.pairPrinter("DPP-250", false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            PrinterSetup.await(() -> page.impressoraStatus());
            assertEquals("Conectado", page.getConnectError());
            assertEquals("Inicializado", page.getInitError());
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    private String printTicket(String type) throws Exception {
        PrinterStandIn printer = PrinterSetup.pairPrinter("DPP-250", false);
        String ticket = "{\"\":\"000123\",\"date\":\"16/12/2026 10:00\",\"operator\":\"Joao\",\"customer\":\"Maria\","
                + "\"type\":\"" + type + "\",\"matches\":[" + String.format(MATCH, "Flamengo", "Vasco", "Flamengo", "Vasco", "1.80")
                + "," + String.format(MATCH, "Santos", "Grêmio", "Santos", "Grêmio", "2.10") + "],"
                + "\"total_matches\":\"2\",\"value\":\"10,00\",\"operator_pay_enabled\":false,\"premium\":\"37,80\","
                + "\"operator_pay\":\"0\",\"rodape\":\"Boa sorte!\"}";
        page.printTicket(PrinterSetup.MAC, "58", ticket, "DPP-250", true, false, "", "Banca Central");
        PrinterSetup.await(() -> printer.printed().endsWith("Boa sorte!\n\n\n\n"));
        return printer.printed();
    }

    @Test
    public void ticketHoldsOperatorMatchesAndTotals() throws Exception {
        String simple = printTicket("Simples");
        assertTrue(simple.startsWith("Banca Central\n--------------------------------\nBILHETE\n000123\n"));
        assertTrue(simple.contains("COLABORADOR: Joao\nCLIENTE: Maria\nTIPO: Simples\n"));
        assertTrue(simple.contains("Futebol 16/12 20:00\nSerie A\nFlamengoVasco\nVencedor\nFlamengo x Vasco            1.80\n"));
        assertTrue(simple.contains("SantosGremio\nVencedor\nSantos x Gremio             2.10\n"));
        assertTrue(simple.contains("Quantidade de Jogos:           2\nCotacao:                  000123\n"
                + "Total Apostado:            10,00\nPossivel Retorno:          37,80\n"));

        ShadowBluetoothDevice.reset();
        String accumulated = printTicket("Acumuladão");
        assertTrue(accumulated.contains("TIPO: Acumuladão\nPREMIO: 500,00\n"));
        assertTrue(accumulated.contains("Flamengo x Vasco                \n"));
        assertTrue(accumulated.contains("Quantidade de Jogos:           2\nTotal Apostado:            10,00\n---"));
    }

    @Test
    public void ticketErrorsAreShownInAToast() throws Exception {
        page.printTicket("", "58", "{}", "DPP-250", true, false, "", "Banca");
        PrinterSetup.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Informe uma impressora antes de imprimir.", ShadowToast.getTextOfLatestToast());

        PrinterSetup.pairPrinter("DPP-250", false);
        page.printTicket(PrinterSetup.MAC, "58", "not json", "DPP-250", true, false, "", "Banca");
        PrinterSetup.await(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("JSONObject"));
    }

    @Test
    public void codeIsPrinted() throws Exception {
        PrinterStandIn printer = PrinterSetup.pairPrinter("DPP-250", false);
        page.printCode(PrinterSetup.MAC, "DPP-250", "58", "{\"date\":\"16/12/2026\",\"operator\":\"João\",\"value\":\"20,00\","
                + "\"first_pin\":\"12\",\"last_pin\":\"89\",\"\":\"ABCD-EFGH\",\"hash\":\"f00d\"}", "Banca Central");
        PrinterSetup.await(() -> printer.printed().endsWith("suporte.\n\n\n\n"));
        assertTrue(printer.printed().contains("COLABORADOR: Joao\nVALOR: 20,00\n--------------------------------\nPIN\n"
                + "12**89\n--------------------------------\nCODIGO\nABCD-EFGH\n--------------------------------\nHASH: f00d\n"));
    }

    @Test
    public void couponsAreLaidOutInRows() throws Exception {
        PrinterStandIn printer = connect();
        page.ImprimirCupom("CABECALHO\n", "RODAPE", 58, CARDS, true);
        PrinterSetup.await(() -> printer.printed().contains("RODAPE\u001b@\u001bJn"));
        String printed = printer.printed();
        assertTrue(printed.startsWith("CABECALHO\n\n\nSorteio:    101\nSorteio em: 20/12/2026\nCupom:      A1\nDoado:      5,00\n"
                + "--------------------------------\n\u001b@| 01 |  02 |  13 |  44 |  60 |\n--------------------------------\n\u001b@"));
        assertTrue(printed.contains("Cupom:      B2\n"));
        assertTrue(printed.contains("Segunda via\n\u001b@RODAPE"));
        PrinterSetup.await(() -> !page.impressoraStatus());
        assertTrue(page.imprimiu());
    }

    @Test
    public void newCouponsEndWithTheQrCode() throws Exception {
        PrinterStandIn printer = connect();
        NoActionBarActivity.pref.edit().putString("base_url", "https://webapp.example/banca/\n").commit();
        page.ImprimirCupomNovo(false, true, "CABECALHO\n", "RODAPE", 80, CARDS, false);
        PrinterSetup.await(() -> printer.printed().contains("RODAPE\u001bJ"));
        String printed = printer.printed();
        assertTrue(printed.contains("| 01 |  02 |  13 |  44 |  60 |\n--------------------------------------------\n"));
        assertFalse(printed.contains("Segunda via"));
        assertTrue(printed.contains("\u001ba\u0001\u001bJP\u001ba\u0001\u001d(\u00001P0https://webapp.example/banca/cadastro\u001d\u0003\u00001E3"
                + "\u001d\u0003\u00001C)\u001d\u0003\u00001Q0\u001ba\u0000Para se cadastrar no sistema entre no link acima"
                + "\u001bJP\u001ba\u0000RODAPE\u001bJ"));
        PrinterSetup.await(() -> page.imprimiu());
    }

    @Test
    public void textIsPrinted() throws Exception {
        PrinterStandIn printer = connect();
        page.imprimirTexto("Olá, mundo\n");
        PrinterSetup.await(() -> printer.printed().endsWith("Ola, mundo\n" + "                                " + "                                "));
        PrinterSetup.await(() -> page.imprimiu());
    }

    @Test
    public void nothingIsPrintedWithoutAConnectedPrinter() throws Exception {
        PrinterStandIn printer = PrinterSetup.pairPrinter("DPP-250", false);
        page.ImprimirCupom("CABECALHO\n", "RODAPE", 58, CARDS, true);
        page.ImprimirCupomNovo(false, true, "CABECALHO\n", "RODAPE", 58, CARDS, true);
        page.imprimirTexto("Texto");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", printer.printed());
    }

    @Test
    public void printerServerHandsOnConnectionsUntilClosed() throws Exception {
        final BlockingQueue<Socket> accepted = new ArrayBlockingQueue<>(1);
        PrinterServer server = new PrinterServer(accepted::add);
        try (Socket printer = new Socket("localhost", PrinterServer.PORT)) {
            Socket socket = accepted.poll(5, TimeUnit.SECONDS);
            socket.getOutputStream().write('A');
            assertEquals('A', printer.getInputStream().read());
        }
        server.close();
        // The JDK closes a listening socket once its blocked accept() has woken up
        PrinterSetup.await(() -> {
            try (Socket refused = new Socket("localhost", PrinterServer.PORT)) {
                return false;
            } catch (java.net.ConnectException expected) {
                return true;
            }
        });
    }
}
