create table if not exists t_cfm_loancontractbill_e (fid bigint, floantype varchar(50), fcreditortype varchar(50), fdebtortype varchar(50), fcreditorid bigint, fdebtorid bigint, fdatasource varchar(50));
create table if not exists t_cfm_loancontractbill (fid bigint, flendernature varchar(50));
create table if not exists t_cfm_loancontractbill_ba (fid bigint, ffinorginfoid bigint);
create table if not exists t_bd_finorginfo (fid bigint, forgid bigint);
create table if not exists t_bd_bizpartner (fid bigint, finternalcompanyid bigint);
