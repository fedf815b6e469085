-- Stand-in for the company's web service, which is not available: schema and seed data of the
-- in-memory H2 database (re-run by StubServer.reset()). Dates are text 'yyyy-MM-dd HH:mm:ss'.
-- Accounts (username / password / role / project), all passwords "123":
--   admin/123 1 管理员 GC001      pm/123 2 项目经理 GC001     zg/123 3 总工 GC001
--   zhuguan/123 4 材料主管 GC001  cly/123 6 材料员 GC001      sysadmin/123 8 系统管理员 GC001
--   gcb/123 11 工程部 GC001       jjs/123 9 经济师 GC001 (no home screen: "功能未开放！")
--   cly2/123 6 材料员 GC002 (same person as cly)   pm2/123 2 项目经理 GC002 (same person as pm)
--   zg2/123 3 总工 GC002
-- Receiving units (id code name password): 1 LY001 钢筋班组 111, 2 LY002 木工班组 222,
--   3 LY003 水电安装队 333 (GC001); 4 LY004 土方班组 444 (GC002).

CREATE TABLE project(gcbm VARCHAR PRIMARY KEY, gcmc VARCHAR);
CREATE TABLE role(id INT PRIMARY KEY, name VARCHAR);
CREATE TABLE users(id INT PRIMARY KEY, username VARCHAR UNIQUE, pwd VARCHAR, xm VARCHAR, gcbm VARCHAR,
  roleid INT, person INT);
CREATE TABLE setting(k VARCHAR PRIMARY KEY, v VARCHAR);
CREATE TABLE major(zybm VARCHAR PRIMARY KEY, zymc VARCHAR);
CREATE TABLE category(lbbm VARCHAR PRIMARY KEY, lbmc VARCHAR, zybm VARCHAR);
CREATE TABLE material(clid INT PRIMARY KEY, clbm VARCHAR UNIQUE, clmc VARCHAR, clggdm VARCHAR,
  clggsm VARCHAR, jldw VARCHAR, zybm VARCHAR, lbbm VARCHAR, clzlmc VARCHAR, kzlx VARCHAR, jylx VARCHAR,
  zljsbz VARCHAR);
-- main plan: bzr compiler, shr reviewer (总工), pzr approver (项目经理); user ids, 0 = nobody yet
CREATE TABLE mainjh(id INT PRIMARY KEY, gcbm VARCHAR, bzr INT, bzsj VARCHAR, shr INT, shsj VARCHAR,
  pzr INT, pzsj VARCHAR);
-- plan line: yssl accepted so far, ffsl issued so far, status arrival 0 未达 / 1 已达未完成 / 2 已达已完成
CREATE TABLE jh(id INT PRIMARY KEY, mainjhid INT, gcbm VARCHAR, jhbh VARCHAR UNIQUE, clbm VARCHAR,
  sll DECIMAL(14,3), sybw VARCHAR, cbbm VARCHAR, rq VARCHAR, bzr INT, shr INT, shrq VARCHAR, pzr INT,
  pzrq VARCHAR, yssl DECIMAL(14,3), ffsl DECIMAL(14,3), status INT);
-- inquiry of a plan line: xj inquiry price, jzjg base price, jzjlx '是' = base price pending
CREATE TABLE xunjia(id INT PRIMARY KEY, jhid INT, bzrq VARCHAR, gydw VARCHAR, xj DECIMAL(14,3),
  jzjg DECIMAL(14,3), jzjlx VARCHAR, pzr INT);
CREATE TABLE gydw(id INT PRIMARY KEY, dwbm VARCHAR, dwmc VARCHAR);
-- acceptance record, with its price check (xjjg, txr/txsj who priced it, pzr/pzsj who approved)
CREATE TABLE ys(id INT PRIMARY KEY, jhid INT, gcbm VARCHAR, ysbh VARCHAR, dwid INT, yssl DECIMAL(14,3),
  czzjbh VARCHAR, chehao VARCHAR, songhuoren VARCHAR, beizhu VARCHAR, dd VARCHAR, sccj VARCHAR,
  picihao VARCHAR, img1 VARCHAR, img2 VARCHAR, ysr INT, yssj VARCHAR, xjjg DECIMAL(14,3), txr INT,
  txsj VARCHAR, pzr INT, pzsj VARCHAR);
-- stock: one row per project and material
CREATE TABLE kucun(id INT PRIMARY KEY, gcbm VARCHAR, clbm VARCHAR, sl DECIMAL(14,3), ysid INT, jhbh VARCHAR);
CREATE TABLE lydw(id INT PRIMARY KEY, gcbm VARCHAR, lydwbm VARCHAR, lydwmc VARCHAR, pwd VARCHAR);
CREATE TABLE ff(id INT PRIMARY KEY, gcbm VARCHAR, ffbh VARCHAR, clbm VARCHAR, lyid INT, lyrname VARCHAR,
  lysl DECIMAL(14,3), lysj VARCHAR, flr INT, cbbm VARCHAR, jhbh VARCHAR);

INSERT INTO project VALUES ('GC001', '城南花园项目'), ('GC002', '滨江大厦项目');
INSERT INTO role VALUES (1, '管理员'), (2, '项目经理'), (3, '总工'), (4, '材料主管'), (6, '材料员'),
  (8, '系统管理员'), (9, '经济师'), (11, '工程部');
INSERT INTO users VALUES
  (1, 'admin', '123', '张管理', 'GC001', 1, 1), (2, 'pm', '123', '王经理', 'GC001', 2, 2),
  (3, 'zg', '123', '李总工', 'GC001', 3, 3), (4, 'zhuguan', '123', '赵主管', 'GC001', 4, 4),
  (5, 'cly', '123', '钱明', 'GC001', 6, 5), (6, 'sysadmin', '123', '周系统', 'GC001', 8, 6),
  (7, 'gcb', '123', '吴工程', 'GC001', 11, 7), (8, 'jjs', '123', '郑经济', 'GC001', 9, 8),
  (9, 'cly2', '123', '钱明', 'GC002', 6, 5), (10, 'pm2', '123', '王经理', 'GC002', 2, 2),
  (11, 'zg2', '123', '孙总工', 'GC002', 3, 9);
INSERT INTO setting VALUES ('version', '1.0');
INSERT INTO major VALUES ('01', '土建'), ('02', '安装');
INSERT INTO category VALUES ('0101', '钢材', '01'), ('0102', '水泥', '01'), ('0103', '砂石', '01'),
  ('0201', '管材', '02'), ('0202', '电缆', '02');
INSERT INTO material VALUES
  (1, 'CL001', '螺纹钢', 'HRB400', 'Φ20', '吨', '01', '0101', '钢材', '单价材料', '复检', 'GB/T 1499.2-2018'),
  (2, 'CL002', '螺纹钢', 'HRB400', 'Φ12', '吨', '01', '0101', '钢材', '单价材料', '复检', 'GB/T 1499.2-2018'),
  (3, 'CL003', '水泥', 'P.O 42.5', '袋装', '吨', '01', '0102', '水泥', '单价材料', '复检', 'GB 175-2007'),
  (4, 'CL004', '中砂', 'Ⅱ区', '细度模数2.3-3.0', '立方米', '01', '0103', '砂石', '单价材料', '见证取样', 'JGJ 52-2006'),
  (5, 'CL005', '镀锌钢管', 'DN50', '壁厚3.5mm', '米', '02', '0201', '管材', '单价材料', '外观检查', 'GB/T 3091-2015'),
  (6, 'CL006', '电力电缆', 'YJV-4x95', '铜芯', '米', '02', '0202', '电缆', '总价材料', '抽样送检', 'GB/T 12706-2020');
INSERT INTO gydw VALUES (1, 'GY001', '华东钢铁贸易公司'), (2, 'GY002', '海螺水泥经销部'),
  (3, 'GY003', '城建砂石场'), (4, 'GY004', '远东电缆有限公司'), (5, 'GY005', '金属管业公司');
INSERT INTO lydw VALUES (1, 'GC001', 'LY001', '钢筋班组', '111'), (2, 'GC001', 'LY002', '木工班组', '222'),
  (3, 'GC001', 'LY003', '水电安装队', '333'), (4, 'GC002', 'LY004', '土方班组', '444');

-- main plans 1..24 of GC001: old, approved, one line each (JH2024-001..024), inquiry 101..124
INSERT INTO mainjh SELECT X, 'GC001', 7,
  FORMATDATETIME(DATEADD(DAY, X, TIMESTAMP '2023-12-31 08:00:00'), 'yyyy-MM-dd HH:mm:ss'), 3,
  FORMATDATETIME(DATEADD(DAY, X, TIMESTAMP '2023-12-31 14:00:00'), 'yyyy-MM-dd HH:mm:ss'), 2,
  FORMATDATETIME(DATEADD(DAY, X, TIMESTAMP '2023-12-31 16:00:00'), 'yyyy-MM-dd HH:mm:ss')
  FROM SYSTEM_RANGE(1, 24);
INSERT INTO jh SELECT m.id, m.id, 'GC001', 'JH2024-' || LPAD(CAST(m.id AS VARCHAR), 3, '0'),
  'CL00' || CAST(MOD(m.id - 1, 6) + 1 AS VARCHAR), 100, '2#楼主体', 'CB-0' || CAST(MOD(m.id, 3) + 1 AS VARCHAR),
  m.bzsj, 7, 3, m.shsj, 2, m.pzsj, 0, 0, 0 FROM mainjh m;
INSERT INTO xunjia SELECT 100 + j.id, j.id, j.pzrq, '华东钢铁贸易公司', 100, 100, '否', 2 FROM jh j;

-- main plans 25..30 of GC001: 25-27 approved, 28 reviewed not approved, 29-30 not reviewed
INSERT INTO mainjh VALUES
  (25, 'GC001', 7, '2024-03-01 09:00:00', 3, '2024-03-01 14:00:00', 2, '2024-03-01 16:00:00'),
  (26, 'GC001', 5, '2024-03-05 09:00:00', 3, '2024-03-05 14:00:00', 2, '2024-03-05 16:00:00'),
  (27, 'GC001', 7, '2024-03-10 09:00:00', 3, '2024-03-10 14:00:00', 2, '2024-03-10 16:00:00'),
  (28, 'GC001', 7, '2024-03-15 09:00:00', 3, '2024-03-15 14:00:00', 0, ''),
  (29, 'GC001', 5, '2024-03-20 09:00:00', 0, '', 0, ''),
  (30, 'GC001', 7, '2024-03-25 09:00:00', 0, '', 0, ''),
  (31, 'GC002', 10, '2024-03-02 09:00:00', 11, '2024-03-02 14:00:00', 10, '2024-03-02 16:00:00'),
  (32, 'GC002', 10, '2024-03-22 09:00:00', 0, '', 0, '');
INSERT INTO jh VALUES
  (25, 25, 'GC001', 'JH2024-025', 'CL001', 100, '1#楼基础', 'CB-01', '2024-03-01 09:00:00', 7, 3, '2024-03-01 14:00:00', 2, '2024-03-01 16:00:00', 60, 20, 1),
  (26, 25, 'GC001', 'JH2024-026', 'CL003', 200, '1#楼基础', 'CB-02', '2024-03-01 09:10:00', 7, 3, '2024-03-01 14:00:00', 2, '2024-03-01 16:00:00', 200, 50, 2),
  (27, 26, 'GC001', 'JH2024-027', 'CL005', 300, '地下室给水', 'CB-03', '2024-03-05 09:00:00', 5, 3, '2024-03-05 14:00:00', 2, '2024-03-05 16:00:00', 120, 0, 1),
  (28, 26, 'GC001', 'JH2024-028', 'CL006', 500, '配电房', 'CB-03', '2024-03-05 09:10:00', 5, 3, '2024-03-05 14:00:00', 2, '2024-03-05 16:00:00', 0, 0, 0),
  (29, 27, 'GC001', 'JH2024-029', 'CL002', 80, '2#楼二层', 'CB-01', '2024-03-10 09:00:00', 7, 3, '2024-03-10 14:00:00', 2, '2024-03-10 16:00:00', 0, 0, 0),
  (30, 27, 'GC001', 'JH2024-030', 'CL004', 150, '2#楼二层', 'CB-02', '2024-03-10 09:10:00', 7, 3, '2024-03-10 14:00:00', 2, '2024-03-10 16:00:00', 0, 0, 0),
  (31, 28, 'GC001', 'JH2024-031', 'CL001', 40, '3#楼基础', 'CB-01', '2024-03-15 09:00:00', 7, 3, '2024-03-15 14:00:00', 0, '', 0, 0, 0),
  (32, 28, 'GC001', 'JH2024-032', 'CL003', 60, '3#楼基础', 'CB-02', '2024-03-15 09:10:00', 7, 3, '2024-03-15 14:00:00', 0, '', 0, 0, 0),
  (33, 29, 'GC001', 'JH2024-033', 'CL002', 60, '3#楼一层', 'CB-01', '2024-03-20 09:00:00', 5, 0, '', 0, '', 0, 0, 0),
  (34, 29, 'GC001', 'JH2024-034', 'CL005', 90, '3#楼一层', 'CB-03', '2024-03-20 09:10:00', 5, 0, '', 0, '', 0, 0, 0),
  (35, 30, 'GC001', 'JH2024-035', 'CL004', 120, '室外工程', 'CB-02', '2024-03-25 09:00:00', 7, 0, '', 0, '', 0, 0, 0),
  (36, 31, 'GC002', 'JH2024-036', 'CL001', 70, 'A区基础', 'CB-01', '2024-03-02 09:00:00', 10, 11, '2024-03-02 14:00:00', 10, '2024-03-02 16:00:00', 30, 0, 1),
  (37, 32, 'GC002', 'JH2024-037', 'CL003', 50, 'A区基础', 'CB-02', '2024-03-22 09:00:00', 10, 0, '', 0, '', 0, 0, 0);
INSERT INTO xunjia VALUES
  (125, 25, '2024-03-02 10:00:00', '华东钢铁贸易公司', 4200, 4100, '否', 2),
  (126, 26, '2024-03-02 11:00:00', '海螺水泥经销部', 480, 470, '否', 2),
  (127, 27, '2024-03-06 10:00:00', '金属管业公司', 65, NULL, '是', 0),
  (128, 28, '2024-03-06 11:00:00', '', NULL, NULL, '否', 0),
  (129, 29, '2024-03-11 10:00:00', '', NULL, NULL, '否', 0),
  (130, 30, '2024-03-11 11:00:00', '', NULL, NULL, '否', 0),
  (136, 36, '2024-03-03 10:00:00', '华东钢铁贸易公司', 4300, 4300, '否', 10);

-- acceptance records: 1 priced and approved, 2 priced not approved, 3 and 4 without price
INSERT INTO ys VALUES
  (1, 25, 'GC001', 'YS0001', 1, 40, 'ZJ-240303', '苏A12345', '张师傅', '首批到货', '1号仓库', '沙钢集团', 'P240303', 'upload/seed_1.png', 'upload/seed_2.png', 5, '2024-03-03 10:00:00', 4200, 4, '2024-03-04 09:00:00', 2, '2024-03-04 15:00:00'),
  (2, 25, 'GC001', 'YS0002', 1, 20, 'ZJ-240306', '苏A12345', '张师傅', '', '1号仓库', '沙钢集团', 'P240306', 'upload/seed_2.png', 'upload/seed_1.png', 5, '2024-03-06 14:00:00', 4200, 4, '2024-03-07 09:00:00', 0, ''),
  (3, 26, 'GC001', 'YS0003', 2, 200, 'ZJ-240304', '苏B67890', '李师傅', '', '2号仓库', '海螺水泥', 'P240304', 'upload/seed_1.png', 'upload/seed_2.png', 5, '2024-03-04 09:30:00', NULL, 0, '', 0, ''),
  (4, 27, 'GC001', 'YS0004', 5, 120, 'ZJ-240308', '苏C11111', '陈师傅', '分两车', '3号仓库', '友发钢管', 'P240308', 'upload/seed_2.png', 'upload/seed_1.png', 5, '2024-03-08 11:00:00', NULL, 0, '', 0, ''),
  (5, 36, 'GC002', 'YS0005', 1, 30, 'ZJ-240304', '浙A54321', '刘师傅', '', 'A区仓库', '沙钢集团', 'P240304B', 'upload/seed_1.png', 'upload/seed_2.png', 9, '2024-03-04 10:00:00', NULL, 0, '', 0, '');

-- stock = accepted - issued
INSERT INTO kucun VALUES (1, 'GC001', 'CL001', 40, 2, 'JH2024-025'), (2, 'GC001', 'CL003', 150, 3, 'JH2024-026'),
  (3, 'GC001', 'CL005', 120, 4, 'JH2024-027'), (4, 'GC002', 'CL001', 30, 5, 'JH2024-036');
INSERT INTO ff VALUES
  (1, 'GC001', 'FF0001', 'CL001', 1, '孙师傅', 20, '2024-03-07 08:30:00', 5, 'CB-01', 'JH2024-025,'),
  (2, 'GC001', 'FF0002', 'CL003', 2, '周师傅', 30, '2024-03-09 08:30:00', 5, 'CB-02', 'JH2024-026,'),
  (3, 'GC001', 'FF0003', 'CL003', 1, '孙师傅', 20, '2024-03-12 08:30:00', 4, 'CB-02', 'JH2024-026,');
