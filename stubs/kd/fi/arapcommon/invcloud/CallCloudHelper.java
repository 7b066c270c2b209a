// Stand-in for the shared library's invoice-cloud query: a small working replacement. The system
// property "invcloud.folder" names a folder holding the cloud's invoices, one SERIALNO.json each.
package kd.fi.arapcommon.invcloud;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

public class CallCloudHelper {

    public static final String FOLDER_PROPERTY = "invcloud.folder";

    /** The invoices of the comma-separated serial numbers per organisation that have a file. */
    public static List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgSerialNos) {
        List<InvoiceVO> invoices = new ArrayList<>();
        String folder = System.getProperty(FOLDER_PROPERTY);
        if (folder == null) {
            return invoices;
        }
        Set<String> serialNos = new LinkedHashSet<>();
        orgSerialNos.values().forEach(nos -> serialNos.addAll(List.of(nos.split(","))));
        for (String serialNo : serialNos) {
            Path file = Path.of(folder, serialNo.trim() + ".json");
            if (!serialNo.isBlank() && Files.isRegularFile(file)) {
                invoices.add(JSON.parseObject(read(file), InvoiceVO.class, Feature.SupportNonPublicField));
            }
        }
        return invoices;
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
