/*
 * Reads and writes a picture's local colouring state: a pen-data file of fixed 8-byte colour
 * slots, a sequence file of 2-byte step entries, and a PNG preview. When the pen-data or sequence
 * file is absent, the loaders rebuild the data from JSON instead. The colour slots come from the
 * picture's resource JSON plus the data JSON's b list, and the steps come from the data JSON's a
 * list. loadSequence deletes the data JSON once it has converted it, so for a picture with no
 * pen-data file yet, loadPaints must run before it. The static writers take no lock themselves;
 * the task classes hold the instance's monitor around them, and savePicture runs on one shared
 * background HandlerThread.
 */
package com.norsalix.game.colorfy.model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talsaria.logging.RecordLogger;
import com.tormerio.app.framework.AppContext;
import com.talsaria.util.ImageLoader;
import com.norsalix.game.colorfy.model.picture.PaintSequence;
import com.norsalix.game.colorfy.model.picture.PaintSlot;
import com.norsalix.game.colorfy.model.picture.PictureDelta;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.model.picture.PixelBuffer;
import com.norsalix.game.colorfy.stats.EventLogger;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地文件处理
 */
public class PictureFileManager {

    private static PictureFileManager instance;

    /**
     * Bound to the shared thread's looper; in this class only savePicture posts to it.
     */
    private Handler handler;

    /**
     * Started by the first constructor call; every handler made here runs on its single looper, so
     * posted saves run one at a time in the order they were posted.
     */
    public static HandlerThread thread;

    /**
     * Repeated construction reuses the static thread, while each new instance gets its own handler
     * on that thread.
     */
    PictureFileManager() {
        if (thread == null) {
            thread = new HandlerThread("PictureFileManager");
            thread.start();
        }
        if (handler == null) {
            handler = new Handler(thread.getLooper());
        }
    }

    /**
     * Double-checked: the outer null test skips the lock once the instance exists, and the inner
     * test stops two threads that both saw null from each creating one.
     */
    public static PictureFileManager getInstance() {
        if (instance == null) {
            synchronized (PictureFileManager.class) {
                if (instance == null) {
                    instance = new PictureFileManager();
                }
            }
        }
        return instance;
    }


    /**
     * 保存到本地文件
     *
     * @param imageID 图片ID
     * @param seq     颜色数据
     */
    private static void writePenData(String imageID, List seq) {
        // The file is opened in rw mode, which creates it if needed but keeps its old length and
        // bytes, so slots not in seq keep their earlier records. Errors are printed and swallowed,
        // so a failed save goes unnoticed by the caller.
        RandomAccessFile penFile = null;
        long start = System.currentTimeMillis();
        PictureInfo drawInfo = PictureManager.getInstance().getPicture(imageID);
        File file;

        file = new File(PictureFiles.getPenDataPath(drawInfo));

        try {
            penFile = new RandomAccessFile(file, "rw");
            int ls = seq.size();
            PaintSlot tmp;

            for (int j = 0; j < ls; j++) {
                tmp = (PaintSlot) seq.get(j);
                // 每条记录8字节：2字节delta、2字节计数、4字节颜色
                penFile.seek(tmp.index * 2 * 4);
                penFile.writeShort(tmp.delta);
                penFile.writeShort(tmp.count);
                penFile.writeInt(tmp.color);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (penFile != null) {
                try {
                    penFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes no lock, so concurrent writers are kept apart only by the manager monitor that the
     * task classes hold around this call.
     */
    static void savePenData(String imageID, List seq) {
        writePenData(imageID, seq);
    }

    /**
     * 将颜色步骤追加到本地序列文件
     */
    private static void writeSequenceFile(String id, short order) {
        // Opens the file in append mode, creating it if it is missing, so each call grows it by
        // one big-endian 2-byte entry that loadSequence reads back in order. A failure goes to
        // EventLogger and that step is lost.
        DataOutputStream stepFile = null;
        long start = System.currentTimeMillis();
        File file = new File(PictureFiles.getSequencePath(id));
        try {
            stepFile = new DataOutputStream(
                    new FileOutputStream(file, true));
            stepFile.writeShort(order);
        } catch (IOException e) {
            EventLogger.logException(e.getMessage());
        } finally {
            if (stepFile != null) {
                try {
                    stepFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes no lock; SaveAllTask calls it while holding the manager's monitor.
     */
    static void appendSequenceStep(String id, short order) {
        writeSequenceFile(id, order);
    }

    /**
     * 读取文件的全部字节
     */
    private synchronized byte[] readFileBytes(String path) {
        // Returns null when the path is missing, is not a regular file, or cannot be read; the
        // buffer is sized from available() and filled by a single read call.
        File file = new File(path);
        try {
            if (file.exists() && file.isFile()) {
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    byte[] bytes = new byte[fileInputStream.available()];
                    fileInputStream.read(bytes);
                    return bytes;
                }
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return null;
    }

    /**
     * 读取 Json 转成颜色数据
     */
    private List<PaintSlot> loadPaintsFromJson(PictureInfo drawInfo) {
        // Works only while the data JSON file exists. It returns null when that file is absent or
        // either JSON fails to load, and loadPaints passes that null on to its caller.
        String resPath = PictureFiles.getPictureDataPath(drawInfo.getId());
        File resFile = new File(resPath);
        if (resFile.exists()) {
            int key = 0;
            List<PaintSlot> result = new ArrayList<>();

            List<PictureDelta> analyticColors = loadAnalyticJson(drawInfo);
            // colored paint sequence
            PaintSequence paintSequence = loadPaintSequence(drawInfo);
            if (analyticColors != null && paintSequence != null) {
                // Takes the first analyticColors.size() entries of b, so b needs at least that
                // many entries or get throws.
                int[] usedColors = new int[analyticColors.size()];
                for (int index = 0, length = usedColors.length; index < length; index++) {
                    usedColors[index] = paintSequence.b.get(index);
                }

                for (int colorIndex = 0, size = analyticColors.size(); colorIndex < size; colorIndex++) {
                    int i = (int) analyticColors.get(colorIndex).modifiedTime;
                    // Moves the low byte to the top: a stored 0x11223344 becomes 0x44112233. The
                    // long field is cast to int first, which keeps only its low 32 bits.
                    int colorValue = (i & 0xFF) << 24 | ((i >> 24 & 0xFF) << 16) | ((i >> 16 & 0xFF) << 8) | (i >> 8 & 0xFF);

                    // Keys count up from 0 in list order, the same way loadPaints numbers records;
                    // the count is the size of the delta's id list cut to a short.
                    PaintSlot tmp = PaintSlot.create(key++,
                            colorValue,
                            (short) analyticColors.get(colorIndex).pictureIds.size());
                    tmp.setDelta((short) usedColors[colorIndex]);
                    result.add(tmp);
                }
                return result;
            }
        }

        return null;
    }

    /**
     * 读取 Json 转成颜色步骤序列
     */
    private short loadSequenceFromJson(String id, short[] paintSequence) {
        // Returns 0 without touching the array when the data file is absent or does not parse.
        // Otherwise the array must have room for every entry of a.
        File resFile = new File(PictureFiles.getPictureDataPath(id));
        if (resFile.exists()) {
            PaintSequence paintSequence1 = loadPaintSequence(PictureManager.getInstance().getPicture(id));
            if (paintSequence1 == null) {
                return 0;
            }
            List<Integer> loadedFromAssets = paintSequence1.a;
            int size = loadedFromAssets.size();
            for (int i = 0; i < size; i++) {
                int value = loadedFromAssets.get(i);
                // Each int packs two 1-based bytes: bits 16–23 minus one become the high byte and
                // bits 0–7 minus one the low byte. For example, 0x00030005 gives (2 << 8) + 4 =
                // 516.
                paintSequence[i] = (short) (((short) (((value >> 16) & 0xFF) - 1) << 8)
                        + ((value & 0xFF) - 1));
            }
            // The file is deleted once converted, so this JSON is read only once;
            // loadPaintsFromJson needs the same file and returns null from this point on.
            resFile.delete();
            return (short) size;
        }
        return 0;
    }

    /**
     * Parses the data JSON into a PaintSequence. For a missing file readFileBytes returns null,
     * which the ByteArrayInputStream constructor rejects with an exception; the catch turns that,
     * an empty file or bad JSON into a null result.
     */
    private PaintSequence loadPaintSequence(PictureInfo pictureInfo) {
        String path = PictureFiles.getPictureDataPath(pictureInfo.getId());
        try {
            InputStream isComp = new ByteArrayInputStream(readFileBytes(path));
            String json = IOUtils.toString(isComp, StandardCharsets.UTF_8);
            if (TextUtils.isEmpty(json)) {
                EventLogger.logException("loadPaintSequence json null");
                return null;
            }
            Type type = new TypeToken<PaintSequence>() {
            }.getType();
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            EventLogger.logException("loadPaintSequence error " + e.getMessage());
            return null;
        }
    }

    /**
     * Parses the picture's resource JSON as a list of PictureDelta. Empty text, or any failure to
     * open or parse, gives null.
     */
    private List<PictureDelta> loadAnalyticJson(PictureInfo pictureInfo) {
        String path = PictureFiles.getPictureResourcePath(pictureInfo);
        // the bundled fallback is an asset URL, which is opened through the assets
        try (InputStream resFile = path.startsWith("file:///android_asset/")
                ? AppContext.getContext().getAssets().open(path.split("file:///android_asset/")[1])
                : new FileInputStream(path)) {
            String json = IOUtils.toString(resFile, StandardCharsets.UTF_8);
            if (TextUtils.isEmpty(json)) {
                EventLogger.logException("analyticJson json null");
                return null;
            }
            Type type = new TypeToken<List<PictureDelta>>() {
            }.getType();
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            EventLogger.logException("analyticJsonerror " + e.getMessage());
            return null;
        }
    }

    /**
     * 读取颜色序列
     *
     * @return 颜色-》序列
     */
    public final synchronized List<PaintSlot> loadPaints(PictureInfo drawingInfo) {
        // With no pen-data file it falls back to JSON, which may give null; otherwise it returns a
        // list, possibly empty but not null. Being synchronized, it shares the instance monitor
        // that the save tasks lock.
        File file;

        DataInputStream stepFile = null;
        file = new File(PictureFiles.getPenDataPath(drawingInfo));

        if (!file.exists()) {
            return loadPaintsFromJson(drawingInfo);
        }

        List<PaintSlot> tmpColors = new ArrayList<>();
        try {
            stepFile = new DataInputStream(new FileInputStream(file));
            // 每条记录：2字节delta、2字节计数、4字节颜色，读到文件结尾为止
            short delta;
            short usageCount;
            int color;
            int i = 0;
            PaintSlot tmp;
            // Ends at a terminator record or when a read reaches end of file. That EOFException
            // lands in the catch below and is printed, and the slots read so far are still
            // returned; a record cut short at the end is dropped.
            while (true) {
                delta = stepFile.readShort();
                usageCount = stepFile.readShort();
                color = stepFile.readInt();
                // A record with a -1 delta or count is treated as a terminator, not as data; the
                // colour field may hold any value, including 0xFFFFFFFF.
                if (delta == -1 || usageCount == -1) {
                    break;
                }

                // Keys come from the record's position and are not stored in the file.
                tmp = PaintSlot.create(i++, color, usageCount);
                tmp.setDelta(delta);
                tmpColors.add(tmp);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stepFile != null) {
                try {
                    stepFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tmpColors;
    }

    /**
     * Fills paintSequence from index 0 with every 2-byte entry and returns how many were read, so
     * the array must be long enough for the whole file. An odd trailing byte is ignored. With no
     * sequence file it converts the data JSON instead, which deletes that file.
     */
    public final synchronized short loadSequence(String pictureId, short[] paintSequence) {
        int rValue = 0;
        File bFile = null;
        short read = 0;
        DataInputStream stepFile = null;
        bFile = new File(PictureFiles.getSequencePath(pictureId));
        if (!bFile.exists()) {
            return loadSequenceFromJson(pictureId, paintSequence);
        }
        try {
            stepFile = new DataInputStream(
                    new FileInputStream(bFile));
            short order = 0;

            // rValue becomes 1 at end of file, which ends the loop; any other read error breaks
            // out early and keeps the entries already stored.
            while (rValue == 0) {
                try {
                    order = stepFile.readShort();
                    paintSequence[read++] = order;
                } catch (EOFException e) {
                    rValue = 1;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stepFile != null) {
                try {
                    stepFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return read;
    }

    /**
     * 存档
     */
    public final synchronized void savePicture(final PixelBuffer pixelBuffer) {
        // Only the post runs under the lock. The work runs later on the shared background thread,
        // so pixelBuffer must stay usable until then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                long start, end;
                start = System.currentTimeMillis();
                Bitmap bitmap = pixelBuffer.getBitmap();

                PictureInfo drawInfo = PictureManager.getInstance().getPicture(pixelBuffer.name);
                // 先写到临时文件，完成后再重命名
                File file = new File(PictureFiles.getPreviewPath(drawInfo) + "tmp");
                if (file.exists()) {
                    file.delete();
                }
                File srcFile = new File((PictureFiles.getPreviewPath(drawInfo)));
                // The new bitmap is cached under the preview path before the PNG is written, so
                // lookups by that path can get it during the write. The entry is dropped after the
                // rename, but if writing throws it stays cached.
                ImageLoader.putCachedBitmap(srcFile.getAbsolutePath(), bitmap);
                // The picture is marked free on the main thread as soon as the bitmap is cached,
                // without waiting for the PNG to reach disk.
                new Handler(Looper.getMainLooper()).post(new MarkCompletedTask(PictureFileManager.this, pixelBuffer.name));
                FileOutputStream fos;

                try {
                    fos = new FileOutputStream(file);
                    start = System.currentTimeMillis();
                    // The quality argument has no effect for PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    end = System.currentTimeMillis();
                    fos.flush();
                    fos.close();
                    file.renameTo(new File(PictureFiles.getPreviewPath(drawInfo)));
                    ImageLoader.removeCachedBitmap(srcFile.getAbsolutePath());
                } catch (IOException e) {
                    RecordLogger.log("save_bitmap_" + e.getMessage());
                }
            }
        });
    }
}
