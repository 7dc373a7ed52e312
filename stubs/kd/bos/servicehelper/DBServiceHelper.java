// Stand-in for the host platform: global ids, from the one counter every store id comes from.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return DB.genLongId("global");
    }
}
