/*
 * Builds the default field-mapping configuration named "Anda" as a list of MOVE rules, each
 * renaming a raw crawler field to a suffixed target name. getInitialFieldMapping takes the rule
 * list from getDefaultFieldMappingRules and wraps it in a FieldMappingConfig, passing null as the
 * third argument.
 */
package com.ixsadex.connectors.anda.config.supplier;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.connectors.config.supplier.FieldMappingsBaseSupplier;

import java.util.ArrayList;
import java.util.List;

public class FieldMappingsAndaDefaultSupplier extends FieldMappingsBaseSupplier {

    /**
     * Copies the rules into a separate list, although getDefaultFieldMappingRules already builds a
     * new list on every call.
     */
    public FieldMappingConfig getInitialFieldMapping() {
        final List<FieldMappingRule> rules = new ArrayList<>();
        rules.addAll(getDefaultFieldMappingRules());
        return new FieldMappingConfig("Anda", rules, null);
    }

    public List<FieldMappingRule> getDefaultFieldMappingRules() {
        final List<FieldMappingRule> rules = new ArrayList<>();

        // Each rule moves its source field to the target name, so "length" becomes "length_l";
        // "signature" is the only field whose base name changes, becoming "dedupeSignature_s".
        rules.add(new FieldMappingRule("charSet", "charSet_s", FieldMappingRule.Operation.MOVE));
        rules.add(new FieldMappingRule("fetchedDate", "fetchedDate_dt", FieldMappingRule.Operation.MOVE));
        rules.add(new FieldMappingRule("lastModified", "lastModified_dt", FieldMappingRule.Operation.MOVE));
        rules.add(new FieldMappingRule("signature", "dedupeSignature_s", FieldMappingRule.Operation.MOVE));
        rules.add(new FieldMappingRule("length", "length_l", FieldMappingRule.Operation.MOVE));
        rules.add(new FieldMappingRule("mimeType", "mimeType_s", FieldMappingRule.Operation.MOVE));

        rules.add(new FieldMappingRule("parent", "parent_s", FieldMappingRule.Operation.MOVE));
        rules.add(new FieldMappingRule("owner", "owner_s", FieldMappingRule.Operation.MOVE));
        rules.add(new FieldMappingRule("group", "group_s", FieldMappingRule.Operation.MOVE));

        return rules;
    }
}
