/*
 * Loads feed images for list rows and binds each row's controls once its bitmap is ready.
 * DisplayImage first checks the shared MemoryCache under the HD or normal link chosen by
 * Global.isHD. A hit is shown and wired at once, while a miss shows the logo at a fixed height and
 * submits a PhotosLoader to a three-thread pool. The worker fetches the bitmap from the network
 * or, in offline mode, from the SD card cache folder, stores it in MemoryCache, then posts a
 * BitmapDisplayer to the UI thread. The imageViews map records the link each view last asked for,
 * so work for a recycled row is dropped both before fetching and before display.
 */
package com.mellevia.bruel.igag.caching;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloToast;
import com.mellevia.bruel.igag.CommentActivity;
import com.mellevia.bruel.igag.GagActivity;
import com.mellevia.bruel.igag.GagLoader;
import com.mellevia.bruel.igag.Global;
import com.mellevia.bruel.igag.R;
import com.mellevia.bruel.igag.TouchImageView;
import com.mellevia.bruel.igag.model.Gag;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


public class ImageLoader {

    /**
     * Maps each ImageView to the link it was last bound to. Weak keys let discarded views drop
     * out, and the synchronized wrapper is needed because worker threads read the map while the UI
     * thread writes it.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executorService;
    Context context;
    private static final long serialVersionUID = 1L;
    final int stub_id = R.drawable.logo;
    int screenWidth;
    /**
     * Static, so every ImageLoader shares one value. Each DisplayImage or CacheImage call
     * overwrites it, and getBitmap and BitmapDisplayer read whatever the latest call set, possibly
     * on another thread.
     */
    private static boolean offlineMode = false;

    public ImageLoader(Context context) {
        this.context = context;
        this.executorService = Executors.newFixedThreadPool(3);
        WindowManager mWinMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The shorter display side is used as the target width, so the value is the same in
        // portrait and landscape; a 720x1280 display gives 720.
        screenWidth = Math.min(mWinMgr.getDefaultDisplay().getWidth(), mWinMgr.getDefaultDisplay().getHeight());
    }
    
    /**
     * Binds one feed row. The link is registered for holder.image before the cache lookup, so any
     * loader already running for this view for another gag sees the mismatch and discards its
     * result.
     */
    public void DisplayImage(Gag thisLol, GagActivity.LolViewHolder holder, boolean _offlineMode) {
        offlineMode = _offlineMode;
        if (Global.isHD) {
            imageViews.put(holder.image, thisLol.getHdImageLink());
        } else {
            imageViews.put(holder.image, thisLol.getImageLink());
        }
        Bitmap bitmap;
        if (Global.isHD) {
            bitmap = MemoryCache.get(thisLol.getHdImageLink());
        } else {
            bitmap = MemoryCache.get(thisLol.getImageLink());
        }
        if (bitmap != null) {
            holder.image.setImageBitmap(bitmap);
            ViewGroup.LayoutParams params = holder.image.getLayoutParams();

            // Sets the view height so the image fills screenWidth at its own aspect ratio. With
            // screenWidth 720, a 480x600 bitmap gives scale 1.5 and height 900, and a 1440x1000
            // bitmap gives scale 0.5 and height 500. An exact width match keeps the bitmap height.
            if (bitmap.getWidth() < screenWidth) {
                double scale = screenWidth * 1.0 / bitmap.getWidth();
                params.height = (int) Math.round((bitmap.getHeight() * scale));
            } else if (bitmap.getWidth() > screenWidth) {
                double scale = screenWidth * 1.0 / bitmap.getWidth();
                params.height = (int) Math.round((bitmap.getHeight() * scale));
            } else {
                params.height = bitmap.getHeight();
            }

            holder.image.setLayoutParams(params);

            // The share text is carried in the tag, and the share listener reads it back on click.
            holder.shareButton.setTag(thisLol.getTitle() + " #iGag -  " + thisLol.getUrl());

            if (!offlineMode) {
                holder.shareButton.setVisibility(View.VISIBLE);
                holder.commentButton.setVisibility(View.VISIBLE);
                holder.saveButton.setVisibility(View.VISIBLE);

                // Each like/unlike view carries the gag and holder as a two-item array. The
                // listeners below read their target from the clicked view, so one listener
                // instance serves both a button and its counter.
                Object[] args = {thisLol, holder};
                holder.saveButton.setTag(thisLol);
                holder.likeButton.setTag(args);
                holder.unlikeButton.setTag(args);
                holder.numOfLikes.setTag(args);
                holder.numOfUnlikes.setTag(args);

                View.OnClickListener likeClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object[] args = (Object[]) v.getTag();
                        Gag thisGag = (Gag) args[0];
                        GagActivity.LolViewHolder holder = (GagActivity.LolViewHolder) args[1];
                        GagLoader.likeGag(thisGag, holder);
                    }
                };

                View.OnClickListener unlikeClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object[] args = (Object[]) v.getTag();
                        Gag thisGag = (Gag) args[0];
                        GagActivity.LolViewHolder holder = (GagActivity.LolViewHolder) args[1];
                        GagLoader.unlikeGag(thisGag, holder);
                    }
                };

                holder.likeButton.setOnClickListener(likeClick);
                holder.numOfLikes.setOnClickListener(likeClick);
                holder.unlikeButton.setOnClickListener(unlikeClick);
                holder.numOfUnlikes.setOnClickListener(unlikeClick);
            } else {
                // Offline rows hide share, comment and save, and the like/unlike listeners are
                // cleared so a recycled row cannot act on a gag bound earlier.
                holder.shareButton.setVisibility(View.GONE);
                holder.commentButton.setVisibility(View.GONE);
                holder.saveButton.setVisibility(View.GONE);
                holder.likeButton.setOnClickListener(null);
                holder.numOfLikes.setOnClickListener(null);
                holder.unlikeButton.setOnClickListener(null);
                holder.numOfUnlikes.setOnClickListener(null);
            }

            holder.commentButton.setTag(thisLol);

            // Writes the cached bitmap as a PNG named after the gag id, cut to 150 characters,
            // under an iGag folder in external storage. If building the name throws, a name of IMG
            // followed by a number from 0 to 100 is used instead. The bitmap is looked up again at
            // click time, under the link Global.isHD selects at that moment.
            holder.saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Gag thisLol = (Gag) v.getTag();
                    String filename;
                    try {
                        String gagId = thisLol.getId() + "";
                        filename = gagId.substring(0, Math.min(gagId.length(), 150)) + ".png";
                    } catch (Exception e) {
                        filename = "IMG" + Math.round((Math.random() * 100)) + ".png";
                    }
                    String iGagDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iGag";
                    File dir = new File(iGagDirectory);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    File dest = new File(dir, filename);
                    Bitmap bitmap;
                    if (Global.isHD) {
                        bitmap = MemoryCache.get(thisLol.getHdImageLink());
                    } else {
                        bitmap = MemoryCache.get(thisLol.getImageLink());
                    }
                    // Any exception while opening or writing the file is caught, logged and
                    // reported with a failure toast.
                    try (FileOutputStream out = new FileOutputStream(dest)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                        HoloToast.makeText(context,
                                "Image was saved to \n" + iGagDirectory + "/" + filename + "!",
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        HoloToast.makeText(context,
                                "Image could not be saved! Image saving requires an SD Card with free space.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Opens the comment screen with the gag's comment link and title as extras. The
            // context must be an Activity, since it is cast to one to apply the enter and leave
            // animations.
            holder.commentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Gag thisLol = (Gag) v.getTag();
                    Intent intent = new Intent(context, CommentActivity.class);
                    intent.putExtra("commentLink", thisLol.getCommentLink());
                    intent.putExtra("title", thisLol.getTitle());
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.animator.animation_enter, R.animator.animation_leave);
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String sharingURL = ((String) v.getTag()).replace("http://m.", "http://www.");
                    System.out.println(sharingURL);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, sharingURL);
                    context.startActivity(Intent.createChooser(intent, "Share via"));
                }
            });

            // Marks the row as showing its real image rather than the placeholder.
            holder.isLoaded = true;

        } else {

            // The map entry written above is what later lets the worker tell that this row is
            // still waiting for this link.
            queuePhoto(thisLol, holder);
            holder.image.setImageResource(R.drawable.logo);

            ViewGroup.LayoutParams params = holder.image.getLayoutParams();
            // The placeholder height is 110 dp converted to pixels for the current density, e.g.
            // 220 px at density 2.0. Share, comment and save stay hidden until BitmapDisplayer
            // shows the real image.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, context.getResources().getDisplayMetrics());
            params.height = Math.round(px);
            holder.image.setLayoutParams(params);
            holder.commentButton.setVisibility(View.GONE);
            holder.shareButton.setVisibility(View.GONE);
            holder.saveButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Prefetches a gag's bitmap into MemoryCache without a view. On a cache miss it queues a job
     * with no holder, which PhotosLoader fetches and caches but never displays.
     */
    public void CacheImage(Gag thisLol, boolean _offlineMode) {
        offlineMode = _offlineMode;
        
        Bitmap bitmap;
        if (Global.isHD) {
            bitmap = MemoryCache.get(thisLol.getHdImageLink());
        } else {
            bitmap = MemoryCache.get(thisLol.getImageLink());
        }
        if (bitmap == null) {
            queuePhoto(thisLol);
        }
    }
    
    /**
     * Shows a bitmap only if it is already in MemoryCache. A miss is logged and nothing is
     * fetched, so the link must have been loaded beforehand, for example through the row loader.
     * The map entry is still recorded for the view.
     */
    public void DisplayImage(String imageLink, TouchImageView imageView) {
        imageViews.put(imageView, imageLink);
        Bitmap bitmap = MemoryCache.get(imageLink);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            System.out.println("ERROR LOADING IMAGE");
        }
    }

    private void queuePhoto(Gag thisLol, GagActivity.LolViewHolder holder) {
        PhotoToLoad photo = new PhotoToLoad(thisLol, holder);
        executorService.submit(new PhotosLoader(photo));
    }

    /**
     * A null holder marks a cache-only job. PhotosLoader tests for null before calling
     * imageViewReused, which reads holder.image.
     */
    private void queuePhoto(Gag thisLol) {
        PhotoToLoad photo = new PhotoToLoad(thisLol, null);
        executorService.submit(new PhotosLoader(photo));
    }

    /**
     * Returns the bitmap for one gag. Offline, it decodes <id>.png from the iGag/Cache folder on
     * external storage and ignores url; BitmapFactory.decodeFile returns null when the file is
     * missing, and the logo is used only if an exception is thrown. Online, it delegates to
     * ImageLoaderBackground with screenWidth, which returns null on any failure.
     */
    public Bitmap getBitmap(String url, Gag thisGag) {
        System.out.println("LOADING " + url);
        Bitmap bitmap;
        if (offlineMode) {
            try {
                String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iGag/Cache/" + thisGag.getId() + ".png";
                System.out.println("Loading from sd "+filename);
                bitmap = BitmapFactory.decodeFile(filename);
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = ((BitmapDrawable) Global.activity.getResources().getDrawable(R.drawable.logo)).getBitmap();
            }
        } else {
            bitmap = ImageLoaderBackground.getBitmap(url, thisGag, screenWidth);
        }
        return bitmap;
    }

    /**
     * Worker job run on the thread pool, one per queued gag.
     */
    class PhotosLoader implements Runnable {

        PhotoToLoad photoToLoad;

        PhotosLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {

            // Checked before the download so a row already rebound to another gag costs no network
            // or disk work. Cache-only jobs skip the check because they have no view.
            if (photoToLoad.holder != null && imageViewReused(photoToLoad)) {
                return;
            }
            String hdImageLink;
            if (Global.isHD) {
                hdImageLink = photoToLoad.thisLol.getHdImageLink();
            } else {
                hdImageLink = photoToLoad.thisLol.getImageLink();
            }
            Bitmap bmp = getBitmap(hdImageLink, photoToLoad.thisLol);
            // The bitmap is cached even when the row has moved on, so a later DisplayImage for
            // this gag hits the cache.
            MemoryCache.put(hdImageLink, bmp);
            // Rechecked after the slow fetch, because the row may have been rebound meanwhile. The
            // view's context is cast to an Activity to reach its UI thread, since views may only
            // be changed there.
            if (photoToLoad.holder != null && !imageViewReused(photoToLoad)) {
                BitmapDisplayer displayer = new BitmapDisplayer(bmp, photoToLoad);
                Activity activity = (Activity) photoToLoad.holder.image.getContext();
                activity.runOnUiThread(displayer);
            }
        }
    }

    /**
     * Returns true when the view's recorded link is absent or differs from the link this job would
     * load under the current Global.isHD setting. The holder must be non-null.
     */
    public boolean imageViewReused(PhotoToLoad photoToLoad) {
        String tag = imageViews.get(photoToLoad.holder.image);
        String link;
        if (Global.isHD) {
            link = photoToLoad.thisLol.getHdImageLink();
        } else {
            link = photoToLoad.thisLol.getImageLink();
        }
        if (tag == null || !tag.equals(link)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies a fetched bitmap to its row on the UI thread, repeating the binding DisplayImage
     * does on a cache hit.
     */
    class BitmapDisplayer implements Runnable {

        Bitmap bitmap;
        PhotoToLoad photoToLoad;

        public BitmapDisplayer(Bitmap b, PhotoToLoad p) {
            bitmap = b;
            photoToLoad = p;
        }

        public void run() {
            // Checked a third time, since the row may have been rebound between posting this and
            // running it on the UI thread.
            if (imageViewReused(photoToLoad)) {
                return;
            }
            if (bitmap != null) {
                photoToLoad.holder.image.setImageBitmap(bitmap);
                ViewGroup.LayoutParams params = photoToLoad.holder.image.getLayoutParams();

                if (bitmap.getWidth() < screenWidth) {
                    double scale = screenWidth * 1.0 / bitmap.getWidth();
                    params.height = (int) Math.round((bitmap.getHeight() * scale));
                } else if (bitmap.getWidth() > screenWidth) {
                    double scale = screenWidth * 1.0 / bitmap.getWidth();
                    params.height = (int) Math.round((bitmap.getHeight() * scale));
                } else {
                    params.height = bitmap.getHeight();
                }

                photoToLoad.holder.image.setLayoutParams(params);

                // Follows the same offline rule as DisplayImage. Controls are shown and
                // like/unlike wired only when online; otherwise the listeners are cleared.
                if (!offlineMode) {
                    photoToLoad.holder.shareButton.setVisibility(View.VISIBLE);
                    photoToLoad.holder.saveButton.setVisibility(View.VISIBLE);
                    photoToLoad.holder.commentButton.setVisibility(View.VISIBLE);
                    Object[] args = {photoToLoad.thisLol, photoToLoad.holder};
                    photoToLoad.holder.likeButton.setTag(args);
                    photoToLoad.holder.unlikeButton.setTag(args);
                    photoToLoad.holder.numOfLikes.setTag(args);
                    photoToLoad.holder.numOfUnlikes.setTag(args);

                    View.OnClickListener likeClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Object[] args = (Object[]) v.getTag();
                            Gag thisGag = (Gag) args[0];
                            GagActivity.LolViewHolder holder = (GagActivity.LolViewHolder) args[1];
                            GagLoader.likeGag(thisGag, holder);
                        }
                    };

                    View.OnClickListener unlikeClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Object[] args = (Object[]) v.getTag();
                            Gag thisGag = (Gag) args[0];
                            GagActivity.LolViewHolder holder = (GagActivity.LolViewHolder) args[1];
                            GagLoader.unlikeGag(thisGag, holder);
                        }
                    };

                    photoToLoad.holder.likeButton.setOnClickListener(likeClick);
                    photoToLoad.holder.numOfLikes.setOnClickListener(likeClick);
                    photoToLoad.holder.unlikeButton.setOnClickListener(unlikeClick);
                    photoToLoad.holder.numOfUnlikes.setOnClickListener(unlikeClick);
                } else {
                    photoToLoad.holder.shareButton.setVisibility(View.GONE);
                    photoToLoad.holder.saveButton.setVisibility(View.GONE);
                    photoToLoad.holder.commentButton.setVisibility(View.GONE);
                    photoToLoad.holder.likeButton.setOnClickListener(null);
                    photoToLoad.holder.numOfLikes.setOnClickListener(null);
                    photoToLoad.holder.unlikeButton.setOnClickListener(null);
                    photoToLoad.holder.numOfUnlikes.setOnClickListener(null);
                }
                photoToLoad.holder.shareButton.setTag(photoToLoad.thisLol.getTitle() + " #iGag -  " + photoToLoad.thisLol.getUrl());
                photoToLoad.holder.commentButton.setTag(photoToLoad.thisLol);
                photoToLoad.holder.saveButton.setTag(photoToLoad.thisLol);
                // This listener reads the gag from the captured job rather than the view tag, and
                // names the PNG from its id cut to 150 characters.
                photoToLoad.holder.saveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String gagId = photoToLoad.thisLol.getId() + "";
                        String filename = gagId.substring(0, Math.min(gagId.length(), 150)) + ".png";
                        String iGagDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iGag";
                        File dir = new File(iGagDirectory);
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        File dest = new File(dir, filename);
                        Bitmap bitmap;
                        if (Global.isHD) {
                            bitmap = MemoryCache.get(photoToLoad.thisLol.getHdImageLink());
                        } else {
                            bitmap = MemoryCache.get(photoToLoad.thisLol.getImageLink());
                        }
                        try (FileOutputStream out = new FileOutputStream(dest)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                            HoloToast.makeText(context,
                                    "Image was saved to \n" + iGagDirectory + "/" + filename + "!",
                                    Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            HoloToast.makeText(context,
                                    "Image could not be saved! Image saving requires an SD Card with free space.",
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                });
                photoToLoad.holder.commentButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Gag thisLol = (Gag) v.getTag();
                        Intent intent = new Intent(context, CommentActivity.class);
                        intent.putExtra("commentLink", thisLol.getCommentLink());
                        intent.putExtra("title", thisLol.getTitle());

                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.animator.animation_enter, R.animator.animation_leave);
                    }
                });

                photoToLoad.holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String sharingURL = ((String) v.getTag()).replace("http://m.", "http://www.");
                        System.out.println(sharingURL);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, sharingURL);
                        context.startActivity(Intent.createChooser(intent, "Share via"));
                    }
                });

                photoToLoad.holder.isLoaded = true;


            } else {
                // A null bitmap, such as from a failed download or a missing offline file, leaves
                // the logo at the 110 dp placeholder height with the action buttons hidden.
                photoToLoad.holder.image.setImageResource(R.drawable.logo);
                ViewGroup.LayoutParams params = photoToLoad.holder.image.getLayoutParams();
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, context.getResources().getDisplayMetrics());
                params.height = Math.round(px);
                photoToLoad.holder.image.setLayoutParams(params);
                photoToLoad.holder.commentButton.setVisibility(View.GONE);
                photoToLoad.holder.shareButton.setVisibility(View.GONE);
                photoToLoad.holder.saveButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pairs a gag with the row that should show it; holder is null for prefetch jobs from
     * CacheImage.
     */
    private class PhotoToLoad {

        public Gag thisLol;
        public GagActivity.LolViewHolder holder;

        public PhotoToLoad(Gag lol, GagActivity.LolViewHolder h) {
            thisLol = lol;
            holder = h;
        }
    }
}
