// Stand-in for the host platform's metadata cache: one type per entity name.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::load);
    }

    /**
     * Reads schema/NAME.properties when shipped: "fields" lists the fields, "entry.X" the row fields
     * of entry X, "combo.X" the default of combo X. Without one the type declares no fields.
     */
    private static MainEntityType load(String name) {
        MainEntityType type = new MainEntityType(name);
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/schema/" + name + ".properties")) {
            // A name without a schema file gives a type with no fields in this stub, whereas the
            // platform loads the entity's deployed metadata.
            if (in == null) {
                return type;
            }
            Properties schema = new Properties();
            schema.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            addFields(type, schema.getProperty("fields", ""));
            for (String key : schema.stringPropertyNames()) {
                String field = key.substring(key.indexOf('.') + 1);
                if (key.startsWith("entry.")) {
                    DynamicObjectType rowType = new DynamicObjectType(field);
                    addFields(rowType, schema.getProperty(key));
                    type.getProperties().add(new EntryProp(field, rowType));
                } else if (key.startsWith("combo.")) {
                    type.getProperties().add(new ComboProp(field, schema.getProperty(key)));
                }
            }
            return type;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void addFields(DynamicObjectType type, String fields) {
        for (String field : fields.split(",")) {
            if (!field.isBlank()) {
                type.getProperties().add(() -> field.trim());
            }
        }
    }
}
