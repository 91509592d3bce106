/*
 * Drives the Data, Upload and Download dialogs through toolbar clicks, against a Site rule that
 * the Host uses as its code base. The site keeps uploaded entries in a list and answers as
 * answerOk says. Data text is checked for wrapping, selection, checksum refusal and whitespace;
 * upload for its refusals and the posted entry; download for paging and loading; old version
 * numbers for how values are read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Locale;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

/** The jobs of the Data, Upload and Download dialogs, and of older saved text. */
public class DialogsTest {
    private final Site site = new Site();
    private final Host host = new Host(site);
    private final KRCR app = host.app;

    /**
     * Site is the outer rule, so its before() runs ahead of the Host's, which reads
     * site.codeBase().
     */
    @Rule
    public final RuleChain chain = RuleChain.outerRule(site).around(host);

    @Before
    public void pause() {
        host.key(' ');
    }

    /** Data, then Save: the scene as checked text. */
    private String savedText() {
        // This leaves the dialog open; callers close it with the click at (270, 288) when they
        // need to.
        host.tool(4, 2);
        host.click(218, 264);
        return app.dataArea.getText();
    }

    private void load(String text) {
        app.dataArea.setText(text);
        host.click(322, 264);
    }

    @Test
    public void dataDialogWritesAndReadsCheckedText() {
        host.drag(200, 150, 260, 210);
        String text = savedText();
        assertEquals("データを書き出しました", host.message());
        String[] lines = text.split("\n");
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            // Lines are wrapped at exactly 127 characters, and only the last one may be shorter.
            assertTrue(i == lines.length - 1 ? lines[i].length() <= 127 : lines[i].length() == 127);
        }
        // A left-button release on the text area selects the whole text.
        app.dataArea.getMouseListeners()[0].mouseReleased(new MouseEvent(app.dataArea, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        assertEquals(0, app.dataArea.getSelectionStart());
        assertEquals(text.length(), app.dataArea.getSelectionEnd());
        // a broken checksum is refused and the world stays
        World world = app.world;
        char c = text.charAt(10);
        // Swapping between 'T' and 'l' makes sure the character really changes.
        load(text.substring(0, 10) + (c == 'T' ? 'l' : 'T') + text.substring(11));
        assertEquals("データが違います", host.message());
        assertSame(world, app.world);
        // A leading space, and a tab and space after each line break, are ignored on load.
        load(" " + text.replace("\n", "\n\t "));
        assertEquals("データを読み込みました", host.message());
        assertEquals(2, host.bodies().length);
        assertEquals(-0.3f, host.last().position.x, 0.01f);
        host.click(270, 288);
        assertFalse(app.isAncestorOf(app.dataArea));
        assertNull(host.message());
        // where the locale writes decimal commas, numbers are still written with points
        Locale locale = Locale.getDefault();
        // The German default holds only while the second KRCR is built, and it is restored at once
        // so other tests keep theirs.
        Locale.setDefault(Locale.GERMANY);
        KRCR german = new KRCR();
        Locale.setDefault(locale);
        assertEquals("-0.3", Host.call(german, "formatNumber", new Class<?>[] {float.class}, -0.3f));
    }

    @Test
    public void uploadPostsTheSceneToTheSite() {
        host.tool(5, 0);
        assertEquals("アップロードしますか？", host.message());
        // With only the ground, the upload is refused; the click at (322, 214) then closes the
        // question.
        host.click(218, 214);
        assertEquals("もう少し作り込んでください", host.message());
        host.click(322, 214);
        assertNull(host.message());
        for (int i = 0; i < 4; i++) {
            host.drag(100 + i * 80, 150, 160 + i * 80, 210);
        }
        // With the site answering a failure, the dialog shows a new message and the site keeps
        // nothing.
        site.answerOk = false;
        host.tool(5, 0);
        host.click(218, 214);
        assertEquals("しばらく経ってからアップロードしてください", host.message());
        assertTrue(site.entries.isEmpty());
        site.answerOk = true;
        host.click(218, 214);
        assertNull(host.message());
        assertEquals(1, site.entries.size());
        String saved = savedText().replace("\n", "");
        assertTrue(site.entries.get(0).length() > 100);
        // The entry matches, within 3 characters, the saved text without line breaks and without
        // its last three characters. This is the same cut the download test makes.
        assertTrue(Math.abs(site.entries.get(0).length() - (saved.length() - 3)) < 3);
    }

    @Test
    public void downloadListsEntriesAndLoadsOne() {
        host.drag(200, 150, 260, 210);
        host.drag(300, 150, 360, 210);
        String text = savedText().replace("\n", "");
        host.click(270, 288);
        // The site's single entry is the saved scene without its last three characters.
        site.entries.add(text.substring(0, text.length() - 3));
        host.tool(5, 5);
        host.tool(5, 1);
        assertEquals("誰かが作ったデータをダウンロードできます", host.message());
        BufferedImage screen = host.screen();
        // The first file cell is expected in white with no 0xff6060 pixels, and the cell to its
        // right is expected to have them.
        assertTrue(count(screen, 137, 158, 0xffffff) > 10);
        assertEquals(0, count(screen, 137, 158, 0xff6060));
        assertTrue(count(screen, 191, 158, 0xff6060) > 10);
        // a number without data loads nothing
        host.click(216, 171);
        assertEquals(1, host.bodies().length);
        Button[] files = (Button[]) Host.get(app, "fileButtons");
        // Forward from the first page gives No.21; from there, two presses of (218, 144) give
        // No.81.
        host.click(322, 144);
        assertEquals("No.21", files[0].label);
        host.click(218, 144);
        host.click(218, 144);
        assertEquals("No.81", files[0].label);
        host.click(322, 144);
        // After paging forward once more, the cell at (162, 171) loads the entry: the ground plus
        // the two saved boxes.
        host.click(162, 171);
        assertNull(host.message());
        assertEquals(3, host.bodies().length);
        // a downloaded scene is not uploaded again
        host.tool(5, 0);
        host.click(218, 214);
        assertEquals("ダウンロードしたデータです", host.message());
    }

    /**
     * Counts pixels of exactly rgb, with alpha masked off, in the 50 x 26 block whose top left is
     * (left, top).
     */
    private static int count(BufferedImage screen, int left, int top, int rgb) {
        int n = 0;
        for (int x = left; x < left + 50; x++) {
            for (int y = top; y < top + 26; y++) {
                n += (screen.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void olderVersionsLoadWithTheirRules() {
        String scene = "s*vr,%s*of,-260,-250*sc,100*gr,true*e*"
            + "c*ra,0.3*po,0,0*st,false*de,1*ro,0*fr,0.5*re,0.7*cr,10*cg,20*cb,30*co,true*e*"
            + "p*ve,0,0,1,0,1,1,0,1*po,1,-1*st,true*de,1*ro,0*fr,0.6*re,0.2*co,true*e*";
        host.tool(4, 2);
        // Under version 1.0, the written friction 0.5 and restitution 0.7 come back as their
        // squares, 0.25 and 0.49, and colours differ from those written.
        load((String) Host.call(app, "compress", new Class<?>[] {String.class}, String.format(scene, "1.0")));
        assertEquals("データを読み込みました", host.message());
        Body circle = host.bodies()[0];
        Body square = host.bodies()[1];
        assertEquals(0.25f, circle.friction, 0.001f);
        assertEquals(0.49f, circle.restitution, 0.001f);
        assertEquals(255, circle.red);
        assertEquals(128, square.red);
        assertEquals(255, square.blue);
        // The dialog is still open, so the second text loads without reopening it; under 1.1,
        // friction and restitution come back as written.
        load((String) Host.call(app, "compress", new Class<?>[] {String.class}, String.format(scene, "1.1")));
        circle = host.bodies()[0];
        assertEquals(0.5f, circle.friction, 0.001f);
        assertEquals(0.7f, circle.restitution, 0.001f);
        assertEquals(255, circle.green);
    }
}
