/*
 * Turns each AttachModel path into a row titled with a readable file name, and sends a tap through
 * a storage-permission check to goToPlayAudio. That method plays a local path at once via
 * goToPlayNativeAudio. For a remote path it picks a save target, which is MediaStore Downloads on
 * Android Q and later or a file in the public Downloads folder before Q, and hands the open stream
 * to DownloadFileFromURL. When the copy ends, onPostExecute turns the saved target into a URI that
 * AudioPlayDialog can use, so the target must exist before the task starts.
 */
package com.lorrelix.kriyo.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.utils.AudioPlayDialog;
import com.lorrelix.kriyo.utils.FileUtils;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.PermissionListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists audio attachments using the pdf row layout with an audio icon. Tapping the icon or the
 * name downloads a remote file and opens AudioPlayDialog; a local file plays as it is. The delete
 * button is always hidden.
 */
public class AudioDisplayAdapter extends RecyclerView.Adapter<AudioDisplayAdapter.MyViewHolder> {
    private ArrayList<AttachModel> attachListAudio;
    private Activity context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView pdf_text;
        ImageView icon,delete;
        View v;

        public MyViewHolder(View v) {
            super(v);
            pdf_text = v.findViewById(R.id.pdftext);
            icon = v.findViewById(R.id.pdfimage);
            delete = v.findViewById(R.id.delete_pdf);
            // Set once per created holder, so every row shows the attachment icon instead of the
            // layout's default image.
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_attach_files_new));
            this.v = v;
        }
    }


    public AudioDisplayAdapter(Activity context, ArrayList<AttachModel> attachListAudio) {
        this.context = context;
        this.attachListAudio = attachListAudio;
    }

    @Override
    public AudioDisplayAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pdf_select_layout, parent, false);
        return new AudioDisplayAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AudioDisplayAdapter.MyViewHolder holder, int position) {
        AttachModel attachModel = attachListAudio.get(position);
        String audioName="";

        // Remote paths carry their display name after the "CHECK" marker:
        // ".../abcCHECKmy%20song.m4a" yields "my song.m4a" after the %20 replacement below. The
        // path must contain that marker, or the second array slot does not exist.
        if (attachModel.getPath().startsWith("https")||attachModel.getPath().startsWith("http")) {
            String name=attachModel.getPath();
            String [] fileNames=name.split("CHECK");
            audioName=fileNames[1];
        } else {
            // Local paths are parsed as URIs, and their name is resolved through FileUtils using
            // the activity.
            audioName = FileUtils.getFileName(Uri.parse(attachModel.getPath()), context);
        }

        String name = audioName.replace("%20", " ");

            holder.pdf_text.setText(name);
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                // Runtime storage permission is asked only from Android M up to below Q. Earlier
                // versions grant it at install, and Q and later write through MediaStore, so both
                // of those play at once.
                if (currentapiVersion < Build.VERSION_CODES.Q) {
                    if (currentapiVersion >= Build.VERSION_CODES.M) {
                        String[] storagePermission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        ((MainActivity) context).requestPermissions(context, storagePermission, 106, new PermissionListener() {
                            @Override
                            public void onGranted(int requestCode) {
                                if (requestCode == 106) {

                                            // At grant time the item is looked up again from the
                                            // list by the bound position, not taken from
                                            // attachModel.
                                            goToPlayAudio(attachListAudio.get(position).getPath());
                                }

                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {
                            }
                        });
                    } else {
                        goToPlayAudio(attachListAudio.get(position).getPath());
                    }
                } else {
                    goToPlayAudio(attachListAudio.get(position).getPath());
                }
            }
        });
        // The name label repeats the icon's handler, so tapping either one starts playback.
        holder.pdf_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                if (currentapiVersion < Build.VERSION_CODES.Q) {
                    if (currentapiVersion >= Build.VERSION_CODES.M) {
                        String[] storagePermission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        ((MainActivity) context).requestPermissions(context, storagePermission, 106, new PermissionListener() {
                            @Override
                            public void onGranted(int requestCode) {
                                if (requestCode == 106) {

                                            goToPlayAudio(attachListAudio.get(position).getPath());
                                }

                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {
                            }
                        });
                    } else {
                        goToPlayAudio(attachListAudio.get(position).getPath());
                    }
                } else {
                    goToPlayAudio(attachListAudio.get(position).getPath());
                }
            }
        });
        holder.delete.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return attachListAudio.size();
    }

    /**
     * Copies the URL body into the stream it is given and returns the target URI as a string, or
     * null when the copy fails. It closes the stream once the copy finishes.
     */
    private static class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Held weakly so a pending download does not keep a closed activity alive; onPostExecute
         * checks it before touching the UI.
         */
        private WeakReference<Activity> context;
        /**
         * Opened by goToPlayAudio and owned by the task after that. doInBackground writes to it
         * and closes it once the copy succeeds.
         */
        private OutputStream fos;
        /**
         * The save target, returned as text on success so that onPostExecute knows what to play.
         */
        private Uri audioUri;


        DownloadFileFromURL(Activity context,OutputStream fos,Uri audioUri) {
            this.context = new WeakReference<Activity>(context);
            this.fos=fos;
            this.audioUri=audioUri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the copy starts, and dismissed in onPostExecute.
            MyProgressDialog.show(context.get(), R.string.downlod_msg);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                OutputStream output = fos;

                // Copies 1 KB at a time from the buffered input.
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    // The running total gives the percent done, so 512 bytes of 2048 publishes
                    // "25"; onProgressUpdate ignores these values.
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // A failed download or write hands onPostExecute a null, which tells the user.
                return null;
            }

            // On success the result is the target URI, not the URL that was downloaded.
            return String.valueOf(audioUri);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        /**
         * After completing background task
         **/

        @Override
        protected void onPostExecute(String file_url) {

            // If the activity is gone, nothing is dismissed, scanned or played.
            if (context.get() != null) {
                MyProgressDialog.dismiss();
                String filePath = "";

                if (file_url != null) {

                    // Before Q the target is a file URI, so its path is scanned to add the new
                    // file to the media index; nothing needs to happen when the scan completes.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        String path = Uri.parse(file_url).getPath();
                        filePath = path;
                        String[] fileName = {filePath};
                        MediaScannerConnection.scanFile(context.get(), fileName, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                ;
                            }
                        });
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        String path = Uri.parse(file_url).getPath();
                        filePath = path;
                        String audioName = FileUtils.getFileName(Uri.parse(file_url), context.get());

                        // The raw file path is wrapped in a FileProvider content URI, so the
                        // player receives a content URI rather than a file URI.
                        Uri audioUriProvider = FileProvider.getUriForFile(context.get(), "com.lorrelix.littlebees.fileprovider", new File(path));

                        try {
                            new AudioPlayDialog(context.get(), audioUriProvider, audioName).show();

                        } catch (Exception e) {
                            e.printStackTrace();
                            AppController.getInstance().setToast("No app found to play this audio file");
                        }

                    } else {
                        // From Q on, the result is already a MediaStore content URI and goes to
                        // the dialog unchanged.
                        String audioName = FileUtils.getFileName(Uri.parse(file_url), context.get());

                        try {
                            new AudioPlayDialog(context.get(), Uri.parse(file_url), audioName).show();


                        } catch (Exception e) {
                            e.printStackTrace();
                            AppController.getInstance().setToast("No app found to play this audio file");
                        }
                    }

                } else {
                    // A null result from doInBackground means the download or the write failed.
                    AppController.getInstance().setToast("Sorry, some problem was occurred .Please try again!");
                }
            }


        }

    }


    private void goToPlayAudio(String path){

        // A local attachment (not http) is on the device already and plays from there.
        if (!path.startsWith("http")) {
            goToPlayNativeAudio(path);
            return;
        }

        // Drops everything up to and including "Audios/", then takes the part after "CHECK" as the
        // file name.
        String[] name=path.trim().replaceAll(".*Audios/", "").split("CHECK");
       String fileName=name[1];

        OutputStream fos[]={null};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            String time = String.valueOf(new Date().getTime());
            String audName = "";
            // The saved name is the original base name plus "_" and the current time in
            // milliseconds, with ".M4A" added, so "talk.mp3" becomes "talk_<millis>.M4A" and a
            // dotless "talk" gets the same suffix. The time keeps repeated downloads of one file
            // from sharing a name.
            if (fileName.contains(".")) {
                audName = fileName.substring(0, fileName.lastIndexOf("."))+"_"+time;
            } else {
                audName = fileName+"_"+time;
            }
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, audName+".M4A" );
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/M4A");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "LittleBees" + File.separator + "LittleBeesAudios");
            // MediaStore creates the entry in the Downloads collection under the relative folder
            // set above. The returned content URI is both the write target and what is later
            // played.
            Uri audioUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            try {
                // If opening the stream throws FileNotFoundException, no task starts and a toast
                // is shown instead.
                fos[0] = resolver.openOutputStream(audioUri);

                new DownloadFileFromURL(context, fos[0], audioUri).execute(path);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                AppController.getInstance().setToast("Failed to save image");
            }

        } else {

            // Before Q the file is written directly under the public Downloads folder, and both
            // nested folders are created if they are missing.
            String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            File myDir = new File(root, "LittleBees");
            myDir.mkdirs();
            File file = new File(myDir.getAbsolutePath(), "LittleBeesAudios");
            if (!file.exists())
                file.mkdirs();
            String time = String.valueOf(new Date().getTime());
            String audName = "";
            if (fileName.contains(".")) {
                audName = fileName.substring(0, fileName.lastIndexOf("."))+"_"+time;
            } else {
                audName = fileName+"_"+time;
            }

            File aud = new File(file.getAbsolutePath(), audName + ".M4A");
            // A file URI is passed on, and onPostExecute later takes its path for scanning and for
            // the FileProvider.
            Uri audioUri = Uri.fromFile(aud);
            try {
                fos[0] = new FileOutputStream(aud);
                new DownloadFileFromURL(context, fos[0], audioUri).execute(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                AppController.getInstance().setToast("Failed to save image");
            }

        }
    }

    private void goToPlayNativeAudio(String path){
        FileUtils fileUtils = new FileUtils(context);
        // FileUtils turns the stored path string into a filesystem path, which FileProvider then
        // exposes as a content URI; the dialog is titled with the file name.
        String audioPath=fileUtils.getAudioRealPathFromURI(path);
        File file=new File(audioPath);
        Uri audUri = FileProvider.getUriForFile(context, "com.lorrelix.littlebees.fileprovider", file);
        new AudioPlayDialog(context,audUri,file.getName()).show();
    }

}
