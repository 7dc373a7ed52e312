// Stand-in for the host platform: the log of unfinished distributed transactions, by business number.
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TxCheckUtil {

    private static final Map<String, List<String>> UNFINISHED = new LinkedHashMap<>();

    /** Records a transaction of that business number that has not finished for these bills. */
    public static synchronized void logUnfinishedTx(String businessNumber, List<String> billIds) {
        UNFINISHED.computeIfAbsent(businessNumber, k -> new ArrayList<>()).addAll(billIds);
    }

    /** Business number to those of the given bill ids that it has unfinished transactions for. */
    public static synchronized Map<String, List<String>> loadUnfinishedTxBusinessInfo(List<String> billIds) {
        Map<String, List<String>> result = new HashMap<>();
        UNFINISHED.forEach((number, ids) -> ids.stream().filter(billIds::contains)
                .forEach(id -> result.computeIfAbsent(number, k -> new ArrayList<>()).add(id)));
        return result;
    }
}
