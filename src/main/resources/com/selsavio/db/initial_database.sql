-- The program's database at schema version SMDB1.3, minor 0: the state a new data folder starts
-- from. The updaters in com.selsavio.db.updates take it from here to the current version.

CREATE TABLE `config` (
  `name` varchar(25) NOT NULL DEFAULT '',
  `value` varchar(100) NOT NULL DEFAULT '',
  PRIMARY KEY (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE `orders` (
  `trueid` int(10) unsigned NOT NULL AUTO_INCREMENT,
  `id` varchar(60) NOT NULL DEFAULT '',
  `subtotal` double DEFAULT NULL,
  `tax` double DEFAULT NULL,
  `shipping` double DEFAULT NULL,
  `billedshipping` double DEFAULT NULL,
  `total` double DEFAULT NULL,
  `currency` varchar(3) DEFAULT NULL,
  `totalweight` double DEFAULT NULL,
  `ordertime` bigint(20) unsigned DEFAULT NULL,
  `importtime` bigint(20) unsigned DEFAULT NULL,
  `shiptime` bigint(20) unsigned DEFAULT NULL,
  `shiptype` varchar(128) DEFAULT NULL,
  `message` text,
  `truestatus` int(11) NOT NULL DEFAULT '0',
  `numid` bigint(20) unsigned DEFAULT NULL,
  `archived` tinyint(1) NOT NULL DEFAULT '0',
  `editable` tinyint(1) NOT NULL DEFAULT '1',
  `source` varchar(64) DEFAULT NULL,
  `shipvia` varchar(30) DEFAULT NULL,
  PRIMARY KEY (`trueid`),
  KEY `id` (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE `boxes` (
  `internalid` int(10) unsigned NOT NULL AUTO_INCREMENT,
  `trueid` int(10) unsigned NOT NULL DEFAULT '0',
  `boxnumber` mediumint(10) unsigned NOT NULL DEFAULT '0',
  `trackingnumber` varchar(128) DEFAULT NULL,
  `shiptype` varchar(128) DEFAULT NULL,
  `shipcost` double DEFAULT NULL,
  `weight` double DEFAULT NULL,
  `shiptime` bigint(20) unsigned DEFAULT NULL,
  PRIMARY KEY (`internalid`),
  KEY `trueid` (`trueid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE `items` (
  `internalid` int(10) unsigned NOT NULL AUTO_INCREMENT,
  `trueid` int(10) unsigned NOT NULL DEFAULT '0',
  `box` mediumint(10) unsigned NOT NULL DEFAULT '0',
  `itemid` varchar(128) DEFAULT NULL,
  `code` varchar(128) DEFAULT NULL,
  `description` varchar(255) DEFAULT NULL,
  `picklocation` varchar(64) DEFAULT NULL,
  `quantity` int(11) NOT NULL DEFAULT '0',
  `unitPrice` double DEFAULT NULL,
  `unitweight` double DEFAULT NULL,
  `taxable` varchar(16) DEFAULT NULL,
  `url` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`internalid`),
  KEY `trueid` (`trueid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE `addresses` (
  `internalid` int(10) unsigned NOT NULL AUTO_INCREMENT,
  `trueid` int(10) unsigned NOT NULL DEFAULT '0',
  `type` varchar(64) DEFAULT NULL,
  `company` varchar(64) DEFAULT NULL,
  `nameFirst` varchar(64) DEFAULT NULL,
  `nameLast` varchar(64) DEFAULT NULL,
  `address1` varchar(128) DEFAULT NULL,
  `address2` varchar(128) DEFAULT NULL,
  `city` varchar(64) DEFAULT NULL,
  `state` varchar(32) DEFAULT NULL,
  `zip` varchar(32) DEFAULT NULL,
  `country` varchar(32) DEFAULT NULL,
  `phone` varchar(32) DEFAULT NULL,
  `email` varchar(128) DEFAULT NULL,
  PRIMARY KEY (`internalid`),
  KEY `trueid` (`trueid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE `aliases` (
  `internalid` int(10) unsigned NOT NULL AUTO_INCREMENT,
  `trueid` int(10) unsigned NOT NULL DEFAULT '0',
  `alias` varchar(60) NOT NULL DEFAULT '',
  PRIMARY KEY (`internalid`),
  KEY `trueid` (`trueid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE `custom_fields` (
  `internalid` int(10) unsigned NOT NULL AUTO_INCREMENT,
  `trueid` int(10) unsigned NOT NULL DEFAULT '0',
  `name` varchar(64) DEFAULT NULL,
  `value` text,
  PRIMARY KEY (`internalid`),
  KEY `trueid` (`trueid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE `prodid_data` (
  `code` varchar(63) NOT NULL DEFAULT '',
  `id` varchar(63) DEFAULT NULL,
  `unit` varchar(10) DEFAULT NULL,
  `weight` double DEFAULT NULL,
  `price` decimal(15,2) DEFAULT NULL,
  `picklocation` varchar(64) DEFAULT NULL,
  `description` varchar(255) DEFAULT NULL,
  `url` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE `item_weights` (
  `code` varchar(63) NOT NULL DEFAULT '',
  `weight` double DEFAULT NULL,
  PRIMARY KEY (`code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- One page of a printed form per order box, with its items; filled just before printing.
CREATE TABLE `crystal_pages` (
  `internalid` int(10) unsigned NOT NULL AUTO_INCREMENT,
  `trueid` bigint(20) unsigned NOT NULL DEFAULT '0',
  `boxnumber` int(11) NOT NULL DEFAULT '0',
  `ship_from_1` varchar(50) NOT NULL DEFAULT '',
  `ship_from_2` varchar(50) DEFAULT NULL,
  `ship_from_3` varchar(50) DEFAULT NULL,
  `ship_from_4` varchar(50) DEFAULT NULL,
  `ship_from_5` varchar(50) DEFAULT NULL,
  `ship_from_6` varchar(50) DEFAULT NULL,
  `ship_from_7` varchar(50) DEFAULT NULL,
  `ship_to_1` varchar(50) NOT NULL DEFAULT '',
  `ship_to_2` varchar(50) DEFAULT NULL,
  `ship_to_3` varchar(50) DEFAULT NULL,
  `ship_to_4` varchar(50) DEFAULT NULL,
  `ship_to_5` varchar(50) DEFAULT NULL,
  `ship_to_6` varchar(50) DEFAULT NULL,
  `ship_to_7` varchar(50) DEFAULT NULL,
  `ship_date` varchar(40) NOT NULL DEFAULT '',
  `ship_order_no` varchar(40) NOT NULL DEFAULT '',
  `ship_barcode` varchar(128) DEFAULT NULL,
  `ship_type` varchar(20) NOT NULL DEFAULT '',
  `ship_customer_po` varchar(20) DEFAULT NULL,
  `ship_total_weight` varchar(10) NOT NULL DEFAULT '',
  `ship_total_packages` char(3) NOT NULL DEFAULT '',
  `ship_terms` varchar(50) DEFAULT NULL,
  `ship_tnc` varchar(255) DEFAULT NULL,
  `ship_message` text,
  `ship_subtotal` varchar(10) NOT NULL DEFAULT '',
  `ship_shipping` varchar(10) NOT NULL DEFAULT '',
  `ship_tax` varchar(10) NOT NULL DEFAULT '',
  `ship_total` varchar(10) NOT NULL DEFAULT '',
  `ship_label` mediumblob,
  `ship_icon` blob,
  PRIMARY KEY (`internalid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE `crystal_items` (
  `internalid` int(10) unsigned NOT NULL AUTO_INCREMENT,
  `crystalid` int(10) unsigned NOT NULL DEFAULT '0',
  `box` int(11) NOT NULL DEFAULT '0',
  `itemid` varchar(128) DEFAULT NULL,
  `code` varchar(128) DEFAULT NULL,
  `description` varchar(255) DEFAULT NULL,
  `picklocation` varchar(64) DEFAULT NULL,
  `quantity` int(11) NOT NULL DEFAULT '0',
  `unitPrice` decimal(15,2) DEFAULT NULL,
  `unitweight` decimal(15,5) DEFAULT NULL,
  `taxable` varchar(16) DEFAULT NULL,
  `url` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`internalid`),
  KEY `crystalid` (`crystalid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- Shipments handed to a carrier's desktop shipping import; the updaters rebuild it in its current
-- form.
CREATE TABLE `selsavio_ups_orders` (
  `Primary_Key` bigint(20) unsigned NOT NULL DEFAULT '0',
  PRIMARY KEY (`Primary_Key`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

INSERT INTO `config` (`name`, `value`) VALUES ('dbversion', 'SMDB1.3'), ('dbminor', '0');
