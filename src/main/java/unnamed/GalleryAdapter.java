/*
 * Binds each path, in the order of the list it was given, to an ImageView inflated from
 * gallery_item. Each file is decoded twice: once for its size and once at the chosen sample size.
 * The list is held, not copied, so the caller must use the adapter's notify methods after changing
 * it.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvoro.sukoda.screenshot.OpenGallery;
import com.ixvoro.sukoda.screenshot.R;

import java.util.ArrayList;

/**
 * One ImageView per saved screenshot, decoded scaled down to about a grid column's width so that
 * many full-screen shots fit in memory.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private final OpenGallery gallery;
    private final ArrayList<OpenGallery.ImagePath> imagePaths;

    public GalleryAdapter(OpenGallery gallery, ArrayList<OpenGallery.ImagePath> imagePaths) {
        this.gallery = gallery;
        this.imagePaths = imagePaths;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent only
        // supplies the layout params.
        ImageView imageView = (ImageView) LayoutInflater.from(gallery).inflate(R.layout.gallery_item, parent, false);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String path = imagePaths.get(position).path;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the image size into outWidth and allocates no pixels; a file that
        // can't be decoded leaves outWidth at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // The grid has two columns: halve the width until it is no more than twice a column's.
        int columnWidth = gallery.getResources().getDisplayMetrics().widthPixels / 2;
        options.inSampleSize = 1;
        // Doubles while the next halving would still be at least a column wide. For a 1080 px shot
        // on a 1080 px display the column is 540: 1080/2=540 gives size 2, then 1080/4=270 stops,
        // so the shot is decoded at 540 px. An undecodable file gives -1/2=0, which never reaches
        // a positive column, so the size stays 1.
        while (options.outWidth / (options.inSampleSize * 2) >= columnWidth) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        holder.imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ViewHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }
}
