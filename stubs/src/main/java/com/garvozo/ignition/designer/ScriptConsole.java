// Stand-in host: the designer's script console. Code typed in the upper area runs through the
// designer's script manager when Run is pressed; what it prints, and its errors, go to the lower
// area.
package com.garvozo.ignition.designer;

import com.garvozo.ignition.common.script.ScriptManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ScriptConsole extends JDialog {

    private static final String REDIRECT = String.join("\n",
        "import sys",
        "class _ConsoleOut(object):",
        "    softspace = 0",
        "    def write(self, s):",
        "        __console__.write(str(s))",
        "    def flush(self):",
        "        pass",
        "sys.stdout = sys.stderr = _ConsoleOut()");
    private static final String RESTORE = "import sys\nsys.stdout = sys.__stdout__\nsys.stderr = sys.__stderr__";

    private final ScriptManager scriptManager;
    private final JTextArea code = new JTextArea(12, 80);
    private final JTextArea output = new JTextArea(10, 80);

    /** What scripts print, appended to the output area. */
    public final class Output {
        public void write(String text) {
            SwingUtilities.invokeLater(() -> output.append(text));
        }
    }

    public ScriptConsole(Frame owner, ScriptManager scriptManager) {
        super(owner, "Script Console", false);
        this.scriptManager = scriptManager;
        scriptManager.addScriptModule("__console__", new Output(), null);
        Font mono = new Font(Font.MONOSPACED, Font.PLAIN, 12);
        code.setFont(mono);
        output.setFont(mono);
        output.setEditable(false);
        AbstractAction run = new AbstractAction("Run") {
            @Override
            public void actionPerformed(ActionEvent e) {
                run();
            }
        };
        code.getInputMap().put(KeyStroke.getKeyStroke("ctrl ENTER"), "run");
        code.getActionMap().put("run", run);
        JButton runButton = new JButton(run);
        JButton clear = new JButton("Clear");
        clear.addActionListener(e -> output.setText(""));
        JPanel buttons = new JPanel();
        buttons.add(runButton);
        buttons.add(clear);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(code), new JScrollPane(output));
        split.setResizeWeight(0.5);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Runs the code; prints go to the output area, an error is shown there. */
    public void run() {
        String source = code.getText();
        output.append(">>> run\n");
        try {
            scriptManager.runScript(REDIRECT, "<console>");
            scriptManager.runScript(source, "<console>");
        } catch (Exception e) {
            output.append(e + "\n");
        } finally {
            try {
                scriptManager.runScript(RESTORE, "<console>");
            } catch (Exception ignored) {
                // the console's output stays redirected; nothing else prints through it
            }
        }
    }

    public JTextArea getCodeArea() {
        return code;
    }

    public JTextArea getOutputArea() {
        return output;
    }
}
