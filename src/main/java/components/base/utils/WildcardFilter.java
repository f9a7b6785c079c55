package components.base.utils;

import java.io.File;
import java.io.FilenameFilter;

/** 
 * Define FilenameFilter for filtering. 
 * Based on implement FilenameFilter with the "accept" method. 
 * The "accept" method return a boolean. 
 * When accept = true, means that the file will be list into selected list var
 * When accept = false, means that the file will be not pick into selected list var.
 */ 
class WildcardFilter implements FilenameFilter { 

    private String wildcard; 

    public WildcardFilter(String wildcard) { 

        this.wildcard = wildcard; 
    } 

    @Override
    public boolean accept(File dir, String name) { 

        return name.matches(wildcard); 
    } 
}
