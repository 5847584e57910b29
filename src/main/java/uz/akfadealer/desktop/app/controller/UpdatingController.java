/*
 * Checks the server for a newer application version and, when the user agrees, downloads it,
 * passes it to UpdatingService and restarts through an installer jar. updatingAction asks for the
 * version and calls updateNewVersion on the JavaFX thread only when UpdatingService.hasNewVersion
 * says so. hasUpdateStarted is set before the download and cleared on every outcome of the
 * download callback; through its bindings it disables the button and shows the progress bar
 * meanwhile.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.io.IOUtils;

import retrofit.client.Response;

import uz.akfadealer.desktop.app.App;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.entity.AppVersion;
import uz.akfadealer.desktop.app.rest.AppRunLaterCallback;
import uz.akfadealer.desktop.app.rest.FileRunLaterCallback;
import uz.akfadealer.desktop.app.service.UpdatingService;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.ErrorInfo;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.StringConfig;

public class UpdatingController extends AnchorPane {
    @FXML
    private Label lbTitle;
    @FXML
    private Button btUpdating;
    @FXML
    private ProgressBar pbUpdating;
    
    /**
     * True from the user's confirmation until the download is handled; because the button's
     * disabled state is bound to it, no second update can be started meanwhile.
     */
    private BooleanProperty hasUpdateStarted = new SimpleBooleanProperty(false);

    public UpdatingController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/updating.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load")+"\n" + ex);
        }
    }

    @FXML
    public void initialize() {
        btUpdating.disableProperty().bind(hasUpdateStarted);
        pbUpdating.visibleProperty().bind(hasUpdateStarted);
    }

    @FXML
    void updatingAction(ActionEvent event) {
        Launch.apiProxy.appVersion(new AppRunLaterCallback<AppVersion>() {
            @Override
            public void laterSuccess(AppVersion appVersion) {
                // A null version reply is shown as a need-to-update message rather than an error;
                // every branch posts its dialog through Platform.runLater so it opens on the
                // JavaFX thread.
                if (appVersion == null) {
                    Platform.runLater(() -> Message.info(StringConfig.getValue("text.needToUpdateTheVersion")));
                } else if (UpdatingService.hasNewVersion(appVersion)) {
                    Platform.runLater(() -> updateNewVersion(appVersion));
                } else {
                    Platform.runLater(() -> Message.info(StringConfig.getValue("text.youAreUsingLatestVersion")));
                }
            }

            @Override
            public void laterFailure(ErrorInfo error) {
                Platform.runLater(() -> Message.info(error.getMessage()));
            }
        });
    }

    public void updateNewVersion(AppVersion appVersion) {
        // Nothing happens unless the user answers YES to the prompt naming the new version code.
        if (Message.confirm(StringConfig.formatValue("text.doYouWantUpgradeToNewVersion", appVersion.getVersionCode())) == Dialog.Answer.YES) {
            hasUpdateStarted.set(true);

            Launch.apiProxy.downloadVersion(appVersion.getVersionCode(), new FileRunLaterCallback<Response>() {
                @Override
                public void laterSuccess(Response response) {
                    InputStream in = null;
                    try {
                        String mimeType = response.getBody().mimeType();
                        // Only a body without a MIME type is accepted; a typed body is rejected
                        // and clears the flag through the catch below.
                        if (mimeType != null) {
                            throw new IOException("Exception thrown: It is not .zip file");
                        }

                        in = response.getBody().in();
                        // The whole download is read into memory before UpdatingService.start
                        // receives it, so the full package must fit in the heap.
                        byte[] bytes = IOUtils.toByteArray(in);
                        UpdatingService.start(bytes);

                        Platform.runLater(() -> {
                            hasUpdateStarted.set(false);

                            //note that new version is installed and needed to restart the app
                            if (Message.info(StringConfig.getValue("text.aNewUpdateIsAvailable.RestartApplicationToApply")) == Dialog.Answer.YES) {
                                // The restart proceeds only when the user answers YES and the
                                // installer jar named by the version exists; otherwise the app
                                // keeps running after UpdatingService.start has already run.
                                File installerJarFile = UpdatingService.getAppFile(appVersion.getInstaller());
                                if (!installerJarFile.exists()) {
                                    Message.info(StringConfig.getValue("text.installerJar"));
                                    return;
                                }

                                //closing application. old version
                                App.stage.close();

                                //closing all opened old versions (processes)
                                String kill = "taskkill /f /im akfa_dealer_desktop.exe && exit";
                                String start = "start";
                                String cmdTask = "cmd.exe";
                                String cmdOption = "/c";
                                String cmdOption2 = "/k";
                                // Builds cmd.exe /c start cmd.exe /k "taskkill /f /im <exe> &&
                                // exit": a new console force-kills every process with the app's
                                // executable name and then closes; this works only on Windows.
                                ProcessBuilder killAllOpenInstances = new ProcessBuilder(cmdTask, cmdOption, start, cmdTask, cmdOption2, kill);

                                //running the installer jar to apply the new version
                                Runtime run;
                                Process openUpdateProcess;
                                // ProcessBuilder.start does not wait, so the kill and the
                                // installer run concurrently; the installer runs on the java
                                // binary of the current JRE with the installer, zip file and
                                // launcher names as arguments. Failures to start either process
                                // are only printed, after the window is already closed.
                                try {
                                    //killing other opened processes
                                    killAllOpenInstances.start();
                                    //starting the installer with the installer, zip file and launcher names
                                    run = Runtime.getRuntime();
                                    String javaCmd = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
                                    openUpdateProcess = run.exec(new String[]{javaCmd, "-jar", installerJarFile.getPath(), 
                                            appVersion.getInstaller(), appVersion.getZipFile(), appVersion.getLauncher()});
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while reading or applying the download re-enables the
                        // button; the user gets no message here.
                        Platform.runLater(() -> hasUpdateStarted.set(false));
                    }
                }

                @Override
                public void laterFailure(ErrorInfo error) {
                    // A failed download likewise only clears the flag, without telling the user.
                    Platform.runLater(() -> hasUpdateStarted.set(false));
                }
            });
        }
    }
}
