/*
 * Picks the tagging domain for an environment. env is fixed at PRODUCTION here, so getDomain reads
 * the lptag_domain resource through Infra's context, which must already be set.
 */
package com.evdedex.infra.configuration;

import com.evdedex.infra.Infra;
import com.evdedex.infra.R;

public class LptagEnvironment {

    public enum Env {
        PRODUCTION,
        ALPHA,
        QA,
    }

    private Env env = Env.PRODUCTION;

    public String getDomain() {
        switch (env) {
            case PRODUCTION:
                return Infra.instance.getContext().getResources().getString(R.string.lptag_domain);
            case ALPHA:
                return "tagging-alpha.example";
            case QA:
                return "tagging-qa.example";
        }
        return "";
    }

}
