/*
 * Loads set definitions from set.csv and each set's object list from its own csv into the picture
 * database, and keeps the database in step when those files change. onConfigChanged receives the
 * changed config paths and picks one of three paths: a first full load when no configurations are
 * cached, a comparison against set.csv when that file changed, or a reload of only the sets whose
 * object csv changed. The object order stored for a set is fixed at load time by its type.
 * SetCache.getSets is used throughout as the record of which sets are already loaded.
 */
package com.norsalix.game.colorfy.model.set;

import android.content.ContentValues;

import com.talsaria.util.FileUtils;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.model.storage.PictureDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SetLoader {


    // Reads the objects of a set from its csv, orders them by the set type and stores them.
    private static void loadSetObjects(SetConfig setConfig) {
        try {
            List<Map<String, String>> setObjectList;
            List<SetObject> objs;

            // fileName is stored without its extension; the path is the config directory plus the
            // name plus ".csv".
            setObjectList = FileUtils.readCsvFileSimple(PictureFiles.getConfigDir() + setConfig.fileName + ".csv");
            objs = new ArrayList<>();

            for (Map<String, String> setObjectStruct : setObjectList) {
                String objectId = setObjectStruct.get("object_id");
                // One csv can hold rows for several sets, so only rows whose "set" column equals
                // this set's name are kept. A row with no "set" value throws, and then nothing
                // from this file is inserted.
                if (setObjectStruct.get("set").equals(setConfig.setName)) {
                    SetObject item = new SetObject();
                    item.objectId = objectId;
                    item.setName = setConfig.setName;
                    objs.add(item);
                }

            }

            // "reverse" stores the objects in reverse file order and "random" stores a single
            // shuffle; any other type keeps file order.
            switch (setConfig.type) {
                case "reverse":
                    Collections.reverse(objs);
                    break;
                case "random":
                    Collections.shuffle(objs);
                    break;
                default:
                    break;
            }
            // Old rows for the set are not removed here; callers that reload a set delete them
            // first.
            PictureDao.getInstance().insertSetResources(objs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadSetConfigs(String filePath) {
        try {
            List<Map<String, String>> setConfigStatusList = FileUtils.readCsvFileSimple(filePath);
            List<SetConfig> setConfigItems = new ArrayList<>();

            for (Map<String, String> setObjectStruct : setConfigStatusList) {
                SetConfig item = new SetConfig();
                item.setName = setObjectStruct.get("set");
                item.type = setObjectStruct.get("type");
                // Without a cycle column, the SetConfig keeps its default cycle value.
                if (setObjectStruct.containsKey("cycle")) {
                    item.cycle = setObjectStruct.get("cycle").equals("on");
                }
                item.fileName = setObjectStruct.get("file_name");
                setConfigItems.add(item);
            }

            PictureDao.getInstance().insertSetConfigs(setConfigItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onConfigChanged(List<String> configFileNames) {
        // An empty cache is treated as a first run with nothing loaded yet.
        List<SetConfig> setConfigStatusList = SetCache.getSets();
        if (setConfigStatusList == null || setConfigStatusList.size() == 0) {
            // On a first run, only a change to set.csv starts loading, and other changed files in
            // the batch are ignored.
            if (configFileNames.contains("Config/set.csv")) {
                loadSetConfigs(PictureFiles.getConfigDir() + "set.csv");
                // This reads the configurations back from the database, because the cache was
                // empty and getSets queries again.
                setConfigStatusList = SetCache.getSets();
                for (SetConfig setConfigStatus : setConfigStatusList) {
                    loadSetObjects(setConfigStatus);
                }
            }
            return;
        }

        // When set.csv changed, only updateSetConfigs runs. An object csv changed in the same
        // batch is reloaded only if its set's type, cycle or file name also changed.
        if (configFileNames.contains("Config/set.csv")) {
            updateSetConfigs(PictureFiles.getConfigDir() + "set.csv");
            return;
        }

        for (SetConfig setObjectStruct : setConfigStatusList) {
            if (configFileNames.contains("Config/" + setObjectStruct.fileName + ".csv")) {
                // The set's rows are deleted before reloading so the new file replaces them
                // instead of adding to them.
                PictureDao.getInstance().deleteSetResources(setObjectStruct.setName);
                loadSetObjects(setObjectStruct);
            }
        }
    }


    // Adds new sets and reloads the objects of sets whose type, cycle or file changed.
    private static void updateSetConfigs(String setConfigFilePath) {
        try {
            List<Map<String, String>> setObjectList = FileUtils.readCsvFileSimple(setConfigFilePath);
            for (Map<String, String> objectConfig : setObjectList) {
                String setName = objectConfig.get("set");
                String type = objectConfig.get("type");
                String cycle = objectConfig.get("cycle");
                String fileName = objectConfig.get("file_name");


                SetConfig target = null;
                // Each row is matched by set name against the cache, which is not refreshed until
                // the loop ends. Sets missing from the csv are left as they are.
                List<SetConfig> allConfigs = SetCache.getSets();
                for (SetConfig config : allConfigs) {
                    if (setName.equals(config.setName)) {
                        target = config;
                        break;
                    }
                }
                if (target == null) {
                    target = new SetConfig();
                    target.setName = setName;
                    target.type = type;
                    // A new set with no cycle value keeps the SetConfig default; an existing set
                    // keeps its current value.
                    if (cycle != null) {
                        target.cycle = cycle.equals("on");
                    }
                    target.fileName = fileName;
                    List<SetConfig> newList = new ArrayList<>();
                    newList.add(target);
                    PictureDao.getInstance().insertSetConfigs(newList);
                    loadSetObjects(target);
                } else {
                    boolean cycleOn = cycle == null ? target.cycle : cycle.equals("on");
                    boolean hasUpateCsv = false;
                    // Every changed field is applied: type, cycle and file name.
                    if (!type.equals(target.type)) {
                        hasUpateCsv = true;
                        target.type = type;
                    }
                    if (cycleOn != target.cycle) {
                        hasUpateCsv = true;
                        target.cycle = cycleOn;
                    }
                    if (!fileName.equals(target.fileName)) {
                        hasUpateCsv = true;
                        target.fileName = fileName;
                    }
                    // Any difference rewrites all three columns, then deletes and reloads the
                    // set's objects, which also gives them a new type order.
                    if (hasUpateCsv) {
                        PictureDao dao = PictureDao.getInstance();
                        ContentValues values = new ContentValues();
                        values.put("TYPE", target.type);
                        values.put("CYCLE", target.cycle ? "on" : "off");
                        values.put("FILE_NAME", target.fileName);
                        dao.database.update("TABLE_SET_CONFIG", values, "SET_NAME=?", new String[]{target.setName});
                        PictureDao.getInstance().deleteSetResources(target.setName);
                        loadSetObjects(target);
                    }
                }
            }
            // The cached objects were already edited in place, and reloading picks up newly
            // inserted sets too. An exception earlier in the loop skips this, leaving the rows
            // already handled applied.
            SetCache.reloadSets();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
