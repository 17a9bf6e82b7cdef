package ca.lantebex.way.whereareyou.offlinemaps;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TileDatabaseFromAssets extends TileDatabase {

        private String assetPath;
        private String fileName;
        private OfflineMapManager.MapSource mapSource;
        private File dbFile;

        private Context context;

        public TileDatabaseFromAssets(Context context, OfflineMapManager.MapSource mapSource, String fileName) {
                this.context = context;
                this.mapSource = mapSource;
                this.fileName = fileName;

                this.assetPath = "maps/" + this.mapSource.getLabel() + "/" + this.fileName;

                File mapDatabaseDir = new File(this.context.getFilesDir() + "/" + this.mapSource.getLabel());
                this.dbFile = new File(mapDatabaseDir, this.fileName);

                // copy the database from the assets if it is missing or differs from the asset
                if (!this.dbFile.exists() || assetDiffers()) {
                        try {
                                // A copy failure is only logged. openDatabase still runs and, with
                                // CREATE_IF_NECESSARY, creates an empty file if none exists.
                                copyAssetToFile((this.context.getFilesDir().toString() + "/" + this.mapSource.getLabel()), this.fileName);
                                Log.d("WhereAreYou", "TileDBFromAssets constructor: copied database: " + this.assetPath);
                        } catch (IOException e) {
                                Log.d("WhereAreYou", "TileDBFromAssets constructor: Error copying base map. " + e.getMessage());
                        }
                }
                openDatabase(this.dbFile);
        }

        private boolean assetDiffers() {

                try {
                    // get the lengths of the asset and local file
                    InputStream assetStream = context.getAssets().open(this.assetPath);
                    long assetLength = assetStream.available();
                    assetStream.close();
                    long localLength = this.dbFile.length();

                    // return true if they differ
                    if (assetLength != localLength) {
                            Log.d("WhereAreYou", "TileDBFromAssets dbDiffers: TRUE: " + this.assetPath);
                            return true;
                    }
                } catch (Exception e) {
                    // Any error counts as a difference and forces a copy.
                    FirebaseCrash.report(e);

                    // return true here to ensure the new assets are copied
                    return true;
                }

                return false;
        }

        /**
         * Overwrites any existing file and creates the map directory when it is missing.
         */
        private void copyAssetToFile(String mapDirectoryPath, String mapFileName) throws IOException {

                // Open the asset db as the input stream
                InputStream inputStream = context.getAssets().open(assetPath);

                // Create the output file
                String outputFilename = mapDirectoryPath + "/" + mapFileName;

                File mapDirectory = new File(mapDirectoryPath);

                if (!mapDirectory.exists()) {
                        mapDirectory.mkdirs();
                }

                // Open the output file as the output stream
                OutputStream outputStream = new FileOutputStream(outputFilename);

                try {
                        // Transfer bytes from the inputfile to the outputfile
                        byte[] buffer = new byte[1024];
                        int length;
                        // Copies in 1,024-byte chunks until read returns -1 at end of stream.
                        while ((length = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, length);
                        }

                        outputStream.flush();
                } finally {
                        // Close the streams, also after a read or write error
                        outputStream.close();
                        inputStream.close();
                }
        }
}
