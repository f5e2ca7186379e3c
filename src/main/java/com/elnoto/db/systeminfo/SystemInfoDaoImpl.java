/*
 * Reads and writes system info rows through ORMLite as the default application-scoped bean.
 * Lookups by address come in two forms: getSystemInfo filters in SQL against several text forms of
 * the address, while get loads every row and compares addresses in memory. The deprecated listing
 * methods build on each other, with the string list converting the addresses returned by
 * getRAIPAddresses.
 */
package com.elnoto.db.systeminfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class SystemInfoDaoImpl extends BaseDaoImpl<SystemInfoDto, Integer> implements SystemInfoDao {

    public SystemInfoDaoImpl() throws SQLException {
        super(SystemInfoDto.class);
    }

    @Inject
    public SystemInfoDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, SystemInfoDto.class);
    }

    @Override
    public List<SystemInfoDto> getSystemInfoCollection() throws SQLException {
        return queryForAll();
    }

    @Override
    public SystemInfoDto getSystemInfo(InetAddress inetAddress) throws SQLException {
        StringBuilder sb = new StringBuilder();
        List<ArgumentHolder> args = new ArrayList<>();
        sb.append("ipAddress = ? or ipAddress LIKE ?");
        args.add(new SelectArg(SqlType.STRING, inetAddress.getHostAddress()));
        args.add(new SelectArg(SqlType.STRING, "%/" + inetAddress.getHostAddress()));
        // getHostName() may do a reverse lookup. The host-name pattern is added only when it returns
        // some text.
        if (!inetAddress.getHostName().isEmpty()) {
            sb.append(" or ipAddress LIKE ?");
            // Matches entries stored as hostname/address; a host name of ra1 gives the pattern
            // ra1/%.
            args.add(new SelectArg(SqlType.STRING, inetAddress.getHostName() + "/%"));
        }
        // Returns the first matching row, or null when no row fits.
        return queryBuilder().where().raw(sb.toString(), args.toArray(new ArgumentHolder[0])).queryForFirst();
    }

    @Override
    @Deprecated
    public void insertSystemInfo(SystemInfoDto systemInfo) throws SQLException {
        // Inserts when no row has this id, and otherwise updates that row.
        createOrUpdate(systemInfo);
    }

    @Override
    @Deprecated
    public void updateSystemInfo(SystemInfoDto systemInfo) throws SQLException {
        update(systemInfo);
    }

    @Override
    @Deprecated
    public void deleteSystemInfo(SystemInfoDto systemInfo) throws SQLException {
        delete(systemInfo);
    }

    @Override
    @Deprecated
    public List<String> getRAIPAddressesString() throws SQLException {
        List<String> addresses = new ArrayList<>();
        for (InetAddress inetAddress : getRAIPAddresses()) {
            addresses.add(inetAddress.getHostAddress());
        }

        return addresses;
    }

    @Override
    @Deprecated
    public List<InetAddress> getRAIPAddresses() throws SQLException {
        List<InetAddress> addresses = new ArrayList<>();
        for (SystemInfoDto systemInfoDto : queryBuilder().selectColumns().query()) {
            addresses.add(systemInfoDto.getIpAddress());
        }

        return addresses;
    }

    @Override
    public SystemInfoDto get(InetAddress ip) throws SQLException {
        // Scans every row, so the cost grows with the table. InetAddress equality compares the
        // addresses, and null is returned when nothing matches.
        List<SystemInfoDto> systemInfoDtos = queryForAll();
        for (SystemInfoDto systemInfoDto : systemInfoDtos) {
            if (systemInfoDto.getIpAddress().equals(ip)) {
                return systemInfoDto;
            }
        }
        return null;
    }
}
