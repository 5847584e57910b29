/*
 * Runs a two-way data sync between the local database and the server from a button on a JavaFX
 * pane loaded from sync.fxml. onSync sets the dealer's syncing flag for this terminal's hardware
 * code. startSync then empties the DATA folder, downloads a zip, unpacks and imports it, and hands
 * over to upload, which exports local tables, zips and sends them, and marks the rows the server
 * reported. Each step reports to the shared pbProperty. The failure branches and the final success
 * call pbProperty.completed with the callback that runs finish (to release the flag) before the
 * caller's own callback.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.common.util.FileUtil;
import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.common.util.copy.CopyResult;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.entity.Tdealer;
import uz.akfadealer.desktop.app.property.DealerProperty;
import uz.akfadealer.desktop.app.property.ui.UIProgressBarProperty;
import uz.akfadealer.desktop.app.rest.AppRunLaterCallback;
import uz.akfadealer.desktop.app.rest.FileRunLaterCallback;
import uz.akfadealer.desktop.app.service.CopyService;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.common.util.ErrorInfo;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.OSUtils;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.TableName;

public class SyncController extends AnchorPane {

    @FXML
    private Button btSync;
    @FXML
    private ProgressBar pbSync;
    @FXML
    private Label lbSync, lbDetail;
    @FXML
    private TextArea taSync;

    /**
     * Working folder for downloaded and generated sync files, the DATA directory under the
     * process's working directory; startSync deletes its files at the start of each run.
     */
    private static String FOLDER_PATH = System.getProperty("user.dir") + File.separator + "DATA";

    private CopyService copyService = new CopyService();
    private CurrencyService currencyService = new CurrencyService();
    private DealerService dealerService = new DealerService();
    /**
     * Bound in initialize to the button, bar, label and text area; every status, count and final
     * result of a run is reported through it.
     */
    private UIProgressBarProperty pbProperty = new UIProgressBarProperty();

    public SyncController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/sync.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load")+"\n" + ex);
        }
    }

    @FXML
    public void initialize() {
        pbProperty.bind(btSync, pbSync, lbSync, taSync);

        // A click always passes worksOnUI true, so a sync already flagged as running shows a
        // message; the empty result callback leaves the outcome to finish.
        btSync.setOnMouseClicked(event -> onSync(true, isSuccess -> {
        }));

        lbDetail.setOnMouseClicked(event -> taSync.setVisible(!taSync.isVisible()));
    }

    /**
     * Package-private so callers can pass worksOnUI false and stay silent when a sync is already
     * flagged. Does nothing if no dealer property can be read. The syncing flag is written before
     * startSync, so a later onSync that reads it as set does not start a second run. The wrapped
     * callback runs finish before the caller's callback, so the flag is released before the caller
     * learns the result.
     */
    void onSync(boolean worksOnUI, UIProgressBarProperty.Callback callback) {
        DealerProperty dealer = dealerService.getDealerProperty();
        if (dealer == null) return;

        if (!dealer.isSyncing()) {
            //setting sync process start on DB
            dealerService.updateSyncing(dealer.getSid(), true, OSUtils.getHardwareCode());

            startSync(isSuccess -> {
                finish(isSuccess);
                callback.result(isSuccess);
            });
        } else if (worksOnUI) {
            Message.info(StringConfig.getValue("synchronize.text.syncingIsNotStopped"));
        }
    }

    private void startSync(UIProgressBarProperty.Callback callback) {
        // listFiles returns null when the folder does not exist, hence the check; clearing it also
        // removes the zip that upload leaves behind.
        File[] listFiles = new File(FOLDER_PATH).listFiles();
        if (listFiles != null)
            Arrays.stream(listFiles).forEach(File::delete);

        pbProperty.print(UIProgressBarProperty.Status.downloading);

        // The download callback chains the whole run: on success it streams the file, and its
        // nested callbacks unpack, import and then call upload; a transport failure ends the run
        // as failed.
        Launch.apiProxy.getSyncData(new FileRunLaterCallback<Response>() {
            @Override
            public void laterSuccess(Response response) {
                InputStream in = null;
                try {
                    String mimeType = response.getBody().mimeType();
                    // Only a body without a MIME type is accepted as the zip; any typed body is
                    // rejected here and reaches the catch below, which reports failure.
                    if (mimeType != null) {
                        throw new IOException("Exception thrown: It is not .zip file");
                    }

                    in = response.getBody().in();
                    File directory = new File(FOLDER_PATH);
                    if (!directory.exists()) directory.mkdirs();

                    // data_size is the expected byte count, data_file the name to save under in
                    // DATA, and data_uuid an identifier the writer hands back to onSuccess for
                    // fullImport. A missing or unparsable size becomes 0.
                    List<Header> headers = response.getHeaders();
                    long inSize = StringUtil.strToLong(getHeaderData(headers, "data_size"), 0L);
                    final File outFile = new File(directory, getHeaderData(headers, "data_file"));
                    final String dataUUID = getHeaderData(headers, "data_uuid");

                    FileUtil.writeFromInputStream(in, inSize, outFile, dataUUID, new FileUtil.Callback() {
                        @Override
                        public void progress(long downloadedSize, long totalSize) {
                            pbProperty.downloaded(downloadedSize, totalSize);
                        }

                        @Override
                        public void onSuccess(File downloadedFile, String dataUUID) {
                            pbProperty.print(UIProgressBarProperty.Status.downloaded);
                            try {
                                pbProperty.print(UIProgressBarProperty.Status.unpacking);

                                // Extracts into the same DATA folder as the zip; the returned list
                                // is what gets imported and then deleted.
                                List<File> dataSubfiles = FileUtil.unZipFile(downloadedFile, downloadedFile.getParent(), "");

                                pbProperty.print(UIProgressBarProperty.Status.unpacked);

                                // Each table's progress is the size of its result's id list
                                // against its total size. Extracted files are deleted only after
                                // fullImport returns, and upload starts only then, so local data
                                // is exported after the server data is imported.
                                pbProperty.print(UIProgressBarProperty.Status.importing);

                                //full importing
                                copyService
                                        .fullImport(dataSubfiles, dataUUID, (tableName, copyResult) ->
                                                pbProperty.imported(copyResult.getIds().size(), copyResult.getSize(), tableName));

                                //delete extracted files after import
                                dataSubfiles.forEach(File::delete);

                                //uploading for export data
                                upload(callback);
                                
                            } catch (Exception e) {
                                // Exceptions from unpacking or import, or ones escaping upload,
                                // end the run as failed; extracted files left here are removed by
                                // the next startSync.
                                e.printStackTrace();
                                pbProperty.completed(false, callback);
                            }
                        }

                        @Override
                        public void onFailure(IOException e) {
                            pbProperty.completed(false, callback);
                        }

                        // Removes the downloaded zip and reloads into AppManager the latest
                        // currency rate as of the current date.
                        @Override
                        public void onFinish() {
                            //delete .zip after finish
                            outFile.delete();

                            //getting latest currency rates
                            AppManager.getInstance().setLatestCurrencyRates(currencyService.getLastCurrencyRate(new Date()));
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    pbProperty.completed(false, callback);
                }
            }

            @Override
            public void laterFailure(ErrorInfo error) {
                pbProperty.completed(false, callback);
            }
        });
    }

    /**
     * dealer is read fresh here rather than taken from onSync, and its last synced date, formatted
     * with PATTERN9, is sent along with the upload.
     */
    private void upload(UIProgressBarProperty.Callback callback) {
        //getting latest period for sync data from dealer
        Tdealer dealer = dealerService.getDealer();
        String lastSyncedDate = DateUtil.format(dealer.getLastSyncedDate(), DateUtil.PATTERN9);

        try {
            File directory = new File(FOLDER_PATH);
            if (!directory.exists()) directory.mkdirs();

            //creating uuid from the current date as prefix and a random UUID as suffix
            String uuid = String.format("%s_%s", DateUtil.format(new Date(), DateUtil.PATTERN7), UUID.randomUUID());

            //file path template, the remaining %s are the file name and the extension
            String filePath = String.format("%s/%s_%s.%s", directory.getPath(), "%s", uuid, "%s");
            // uuid joins a PATTERN7 timestamp with a random UUID, so runs with the same timestamp
            // still differ; it names the files and identifies the upload.
            pbProperty.print(UIProgressBarProperty.Status.exporting);
            //full exports data to files
            Map<TableName, File> subfiles = copyService
                    .fullExport(directory, uuid, dealer.getSid(), (tableName, count) ->
                            pbProperty.exported(count, tableName));

            // filePath keeps two placeholders: with a DATA path D and uuid U it reads "D/%s_U.%s",
            // so formatting it with data_to_server and zip yields D/data_to_server_U.zip.
            pbProperty.print(UIProgressBarProperty.Status.packing);

            //packing to one file for upload
            File dataFile = new File(String.format(filePath, "data_to_server", "zip"));
            // The table files fullExport returned are deleted after packing; the zip itself stays
            // in DATA until the next startSync.
            FileUtil.zipMultipleFiles(dataFile.getPath(), subfiles.values().stream().map(File::getPath).collect(Collectors.toList()));

            pbProperty.print(UIProgressBarProperty.Status.packed);

            //delete exported files after packing
            subfiles.values().forEach(File::delete);

            pbProperty.print(UIProgressBarProperty.Status.uploading);

            //uploading data file to server
            TypedFile typedUploadFile = new TypedFile("multipart/form-data", dataFile);
            // The server answers with a CopyResult per table, and marking uses only those results,
            // so what gets flagged follows the server's reply rather than what was sent.
            Launch.apiProxy.upsertSyncData(
                    lastSyncedDate, uuid, typedUploadFile,
                    new AppRunLaterCallback<Map<TableName, CopyResult>>() {
                        @Override
                        public void laterSuccess(Map<TableName, CopyResult> result) {
                            pbProperty.print(UIProgressBarProperty.Status.uploaded);

                            try {
                                pbProperty.print(UIProgressBarProperty.Status.marking);
                                //update tables has_synced after upload
                                copyService.updateHasSynced(result, (tableName, hasSyncCopyResult) ->
                                        pbProperty.marked(hasSyncCopyResult.getIds().size(), hasSyncCopyResult.getSize(), tableName));

                                // Success is reported only after the has_synced marks are written;
                                // an exception while marking makes the whole run fail even though
                                // the upload went through.
                                pbProperty.completed(true, callback);
                            } catch (Exception e) {
                                e.printStackTrace();
                                pbProperty.completed(false, callback);
                            }
                        }

                        @Override
                        public void laterFailure(ErrorInfo error) {
                            pbProperty.completed(false, callback);
                        }
                    });
        } catch (SQLException | IOException e) {
            e.printStackTrace();
            pbProperty.completed(false, callback);
        }
    }

    /**
     * Returns the value of the first header whose name matches exactly, case-sensitive; null for
     * null arguments or no match. Headers data_file=a.zip then data_file=b.zip give a.zip.
     */
    private String getHeaderData(List<Header> headers, String name) {
        if (headers == null || name == null) return null;

        return headers.stream()
                .filter(header -> header.getName().equals(name))
                .map(Header::getValue)
                .findFirst()
                .orElse(null);
    }

    /**
     * Clears the syncing flag only when the freshly read dealer shows it set and held by this
     * terminal's hardware code; otherwise, including when the flag is already clear, the user is
     * told this is another terminal. Messages go through Platform.runLater to show on the JavaFX
     * thread, and hot keys are refreshed only after a successful run.
     */
    private void finish(boolean isSuccess) {
        DealerProperty dealer = dealerService.getDealerProperty();
        if (dealer == null) return;

        //setting sync process stop on DB
        if (dealer.getSyncingTerminal() != null &&
                Objects.equals(dealer.getSyncingTerminal().getCode(), OSUtils.getHardwareCode())
                && dealer.isSyncing()) {
            dealerService.updateSyncing(dealer.getSid(), false, OSUtils.getHardwareCode());
            Platform.runLater(() -> Note.info(StringConfig.getValue("synchronize.text.syncingStatusIsStopped")));
        }else {
            Platform.runLater(() -> Message.info(StringConfig.getValue("synchronize.text.thisIsAnotherTerminal")));
        }
        // the footer reads the dealer kept since login: give it the state this sync left
        AppManager.getInstance().setDealer(dealerService.getDealerProperty());

        if (isSuccess) {
            AppController.getInstance().updateHotKeys();
        }
    }

}
