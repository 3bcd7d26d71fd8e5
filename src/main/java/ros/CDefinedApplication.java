/*
 * Holds one customer's defined application: an id, a rank, a flow profile, a name and a
 * description. The constructor and save both call customerData.addFWEventToAppid with the name, so
 * customerData must be non-null. save writes the record to the definedapplications table, keyed by
 * id and customer id. It inserts when the count of matching rows is zero and updates otherwise.
 * The profile is stored by its id in the flowobject column, so profile must be set before saving.
 */
package ros;

import ros.profiler.CProfileBase;

public class CDefinedApplication {
    int id;
    int rank;
    CProfileBase profile;
    String name;
    String description;
    CCustomerData customerData; 
    
    public int getId() {
        return id;
    }

    public int getRank () {
        return rank;
    }

    public CProfileBase getProfile() {
        return profile;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
                
    public CDefinedApplication(CCustomerData customerData,int id, int rank, CProfileBase profile, String name, String description) {
        this.customerData=customerData;
        this.id = id;
        this.rank = rank;
        this.profile = profile;
        this.name = name;
        this.description = description;
        customerData.addFWEventToAppid(name);
    }  
    void save(CDatabaseManager databaseManager ){
        customerData.addFWEventToAppid(name);
        if(databaseManager.getLongFromDB("select count(*)::bigint from definedapplications where id=? and customerid=?",new Object[]{id,customerData.customerid}, 0L )==0L)
            databaseManager.executePrepared("insert into definedapplications (customerid,id,rank,flowobject,name,descr) values (?,?,?,?,?,?)",new Object[]{customerData.customerid,id,rank,profile.id,name,description});
        else
            databaseManager.executePrepared("update definedapplications set name=?, descr=? , rank=? , flowobject=? Where id=? and customerid=?",new Object[]{name,description,rank,profile.id,id,customerData.customerid});
    }    

}
