CREATE TABLE IF NOT EXISTS `download_file` (
  `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
  `task_id` TEXT NOT NULL,
  `remote_id` INTEGER,
  `path` TEXT,
  `name` TEXT,
  `size` INTEGER,
  `type` INTEGER,
  `state` INTEGER,
  `storage` INTEGER,
  `downloaded` INTEGER NOT NULL DEFAULT 0,
  `url` TEXT,
  `job_group_id` INTEGER,
  `job_id` INTEGER,
  `create_time` INTEGER,
  `remark` TEXT
);

CREATE INDEX IF NOT EXISTS `index_download_file_tid_state` ON `download_file` (`task_id`, `state`);
