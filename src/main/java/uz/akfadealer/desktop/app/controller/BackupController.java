/*
 * Backup screen that asks for a target file and runs the external pg_dump program against the
 * application's PostgreSQL database. Host, port, database name and the pg_dump path come from
 * Launch.properties, and the user name from the Hibernate PostgreSQL config. The password goes in
 * the PGPASSWORD environment variable, since --no-password stops pg_dump from prompting. The
 * program's stderr is echoed line by line, then its exit code selects a success or error
 * notification.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.stage.FileChooser;

import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.common.persistence.HibernateUtil;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;

public class BackupController extends NavigateScreen.Screen {

    @FXML
    private Button btBackup;

    public BackupController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/backup.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onCreate() {
        btBackup.setOnAction(event -> backup());
    }

    private void backup() {
        FileChooser fileChooser = new FileChooser();
        // Only a *.backup filter is added; showSaveDialog returns null on cancel, and then no dump
        // is run.
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("excel files (*.backup)", "*.backup");
        fileChooser.getExtensionFilters().add(extFilter);
        File file = fileChooser.showSaveDialog(App.stage);
        if (file != null) {
            backup(file);
        }
    }

    void backup(File file) {
        // "--format custom" makes pg_dump write its archive format, which is restored with
        // pg_restore rather than psql; the same user name is passed as the role.
        ProcessBuilder pb = new ProcessBuilder(
                Launch.properties.getStr("pg_dump"),
                "--host",
                Launch.properties.getStr("db-host"),
                "--port",
                Launch.properties.getStr("db-port"),
                "--username",
                HibernateUtil.Config.getPostgresql().getUsername(),
                "--role",
                HibernateUtil.Config.getPostgresql().getUsername(),
                "--no-password",
                "--format",
                "custom",
                "--encoding",
                "UTF8",
                "--verbose",
                "--file", file.getPath(), Launch.properties.getStr("db-name"));
        try {
            Map<String, String> env = pb.environment();
            env.put("PGPASSWORD", HibernateUtil.Config.getPostgresql().getPassword());
            Process p = pb.start();
            // Only stderr is read, which is where --verbose progress goes. Reading it to the end
            // before waitFor keeps the child from stalling on a full pipe. The dump itself goes to
            // --file, not stdout.
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String line;
            while ((line = r.readLine()) != null) {
                System.err.println(line);
            }
            r.close();
            p.waitFor();
            System.out.println(p.exitValue());
            // Success is reported only when pg_dump exits with code 0.
            if (p.exitValue() == 0) {
                Note.info(StringConfig.getValue("label.backup.success"));
            } else {
                Note.error("pg_dump exit code: " + p.exitValue());
            }
        } catch (IOException | InterruptedException e) {
            // Launch failures and interruptions while waiting are both printed and shown as error
            // notifications.
            System.out.println(e.getMessage());
            Note.error(e.getMessage());
        }
    }

    @Override
    public void onDispose() {

    }
}
